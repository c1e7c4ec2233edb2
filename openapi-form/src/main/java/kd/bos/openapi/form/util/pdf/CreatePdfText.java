/*
 * Renders one API's documentation into a PDF. createPdf prepares the output folder and returns an
 * opened A4 document. createFile then appends, in order: the title and basic info, a
 * request-header table, a request-parameter table with an optional JSON request example, a
 * response-parameter table, a JSON response example and, for version-two APIs, an error-code
 * table. Tables are filled one cell at a time through addCell, so a row is simply the next N cells
 * of an N-column table. Tree-shaped parameters are grouped by parent id and printed depth first by
 * the recursive setPdfParamRow, with getLevel and getPrefix giving each name its indent and branch
 * mark.
 */
package kd.bos.openapi.form.util.pdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.util.Pair;

public class CreatePdfText {

    private static Log log = LogFactory.getLog(CreatePdfText.class);

    /**
     * Resource project passed to every ResManager.loadKDString call here, so each localized label
     * is looked up under this project with its own key.
     */
    private static final String BOS_OPEN = "bos-open-formplugin";

    /**
     * Relative widths for the four-column header table (number, name, value, description);
     * setWidths scales them to the table width, so the number column gets 50 of 850 parts, about
     * 5.9 percent.
     */
    private static final float[] COLUMN_WIDTHS = new float[]{50, 200, 200, 400};

    // 序号，参数名称，参数类型、必填、说明、候选键、示例
    private static final float[] QUERYCOLUMN_WIDTHS = new float[]{50, 330, 100, 50, 190, 80, 190};
    /**
     * Five-column response widths (number, name, type, description, example), matching the header
     * cells and the five cells setPdfParamRow writes for each response row.
     */
    private static final float[] RESPONSECOLUMN_WIDTHS = new float[]{50, 350, 100, 200, 200};
    /**
     * Two columns for the version-two error-code table, code then message, in a 50 to 350 ratio.
     */
    private static final float[] ERRORCODECOLUMN_WIDTHS = new float[]{50, 350};

    // 自定义
    // 序号、参数名称、参数类型、多值、必填、说明、候选键、示例
    private static final float[] QUERYCOLUMN_WIDTHS_CUS = new float[]{50, 330, 100, 50, 50, 190, 80, 190};
    /**
     * Six-column response widths for custom and script APIs, with the multi-value column after the
     * type; an array length that differs from the table's column count makes setWidths throw
     * DocumentException.
     */
    private static final float[] RESPONSECOLUMN_WIDTHS_CUS = new float[]{50, 350, 100, 50, 200, 200};

    /**
     * Point size for body cells; header cells use HEADER_FONT_SIZE, and title lines pass their
     * sizes directly.
     */
    private static final float FONT_SIZE = 8;
    private static final float HEADER_FONT_SIZE = 10;

    /**
     * Field read from the API record and compared with Version.TWO's string to tell version-two
     * APIs apart.
     */
    private static final String VERSION = "version";

    /**
     * Builds an A4 document that writes into the given stream. outpath is only used to create its
     * parent folder, and the bytes go to fileOutputStream. The document is returned already open;
     * the caller fills it through createFile and must close it to finish the PDF.
     */
    public static Document createPdf(String outpath, FileOutputStream fileOutputStream) throws DocumentException {
        Rectangle rect = new Rectangle(PageSize.A4);
        File saveDir = new File(outpath);
        File dir = saveDir.getParentFile();
        // Creates any missing parent folders in one call; the boolean result of mkdirs is not
        // checked.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Document doc = new Document(rect);
        // Binds a writer so that everything later added to doc is encoded as PDF into the stream;
        // this has to happen before open.
        PdfWriter.getInstance(doc, fileOutputStream);
        // Margins in points: 30 left, 30 right, 20 top, 20 bottom.
        doc.setMargins(30, 30, 20, 20);
        doc.open();
        return doc;
    }

    /**
     * Writes the whole documentation body for one API record into an open document. httpmethod is
     * a code string: for pre-version-two APIs, "0" replaces the parameter list with URL parameters
     * loaded from the database, while any other code replaces postEntity with the record's body
     * rows and gives each a body_level. Version-two APIs use getEntity, or postEntity when
     * getEntity is null, as given. The "1" code also selects the tree layout and the request
     * example.
     */
    public static void createFile(Document doc, String httpmethod, DynamicObjectCollection headEntity,
                                  DynamicObjectCollection getEntity, DynamicObjectCollection postEntity,
                                  DynamicObjectCollection responseEntity, DynamicObject api) throws DocumentException {

        // 如果 getEntity 为 null，则赋值 postEntity
        getEntity = null != getEntity ? getEntity : postEntity;

        // 添加文档标题和基本信息
        OrmLocaleValue nameMap = (OrmLocaleValue) api.get("name");
        // The title uses the name's zh_CN value whatever the current locale, while the description
        // uses getLocaleValue; a missing name or description prints as empty text.
        doc.add(PdfFontUtils.getFont(nameMap == null ? "" : nameMap.get("zh_CN"), 25, Font.BOLD, 1, 10, 10));
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("基本信息", "createPdf_0", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 10, 10));
        OrmLocaleValue discriptionMap = (OrmLocaleValue) api.get("discription");
        doc.add(PdfFontUtils.getFont(String.format(ResManager.loadKDString("用途说明：%s", "createPdf_1", BOS_OPEN, new Object[0]), discriptionMap == null ? "" : discriptionMap.getLocaleValue()), 11, Font.NORMAL, 0, 5, 5));
        StringBuilder httpmethodSB = new StringBuilder(ResManager.loadKDString("请求方式：", "createPdf_2", BOS_OPEN, new Object[0]));
        // fromCode maps the code to the enum; an unrecognized code leaves the label with no method
        // name after it.
        HttpMethod method = HttpMethod.fromCode(httpmethod);
        httpmethodSB.append(method != null ? method.getName() : "");
        String urlformat = api.getString("urlformat");
        // The shown address is the client's full context path, then "kapi", then the record's
        // urlformat, concatenated with no separator added.
        String finalUrl = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat;
        doc.add(PdfFontUtils.getFont(httpmethodSB.toString(), 11, Font.NORMAL, 3, 5, 5));
        doc.add(PdfFontUtils.getFont(String.format(ResManager.loadKDString("请求地址：%s", "createPdf_3", BOS_OPEN, new Object[0]), finalUrl), 11, Font.NORMAL, 0, 5, 5));

        // 添加请求头部信息
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("请求头部", "createPdf_4", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 30, 10));
        // Four columns matching COLUMN_WIDTHS; the table spans 90 percent of the usable width and
        // sits at the left margin.
        PdfPTable table = new PdfPTable(4);
        table.getDefaultCell().setBorder(PdfPCell.BOTTOM);
        table.setWidths(COLUMN_WIDTHS);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // 添加头部信息表格
        addCellHeader(table, ResManager.loadKDString("序号", "createPdf_5", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("参数名称", "createPdf_6", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("参数值", "createPdf_7", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(table, ResManager.loadKDString("说明", "createPdf_8", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        // Content-Type and accesstoken are always printed as rows 1 and 2, whatever headEntity
        // holds.
        addCell(table, String.valueOf(1), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
        addCell(table, "Content-Type", FONT_SIZE);
        addCell(table, "application/json", FONT_SIZE);
        addCell(table, ResManager.loadKDString("内容格式", "createPdf_9", BOS_OPEN, new Object[0]), FONT_SIZE);
        addCell(table, String.valueOf(2), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
        addCell(table, "accesstoken", FONT_SIZE);
        addCell(table, ResManager.loadKDString("获取的accesstoken值", "createPdf_10", BOS_OPEN, new Object[0]), FONT_SIZE);
        addCell(table, ResManager.loadKDString("请求令牌", "createPdf_11", BOS_OPEN, new Object[0]), FONT_SIZE);

        // 添加头部请求中的额外信息
        int headerNo = 3;
        for (int i = 0; i < headEntity.size(); i++) {
            String headername = headEntity.get(i).getString("headername");
            if ("Content-Type".equalsIgnoreCase(headername) || "accesstoken".equalsIgnoreCase(headername)) {
                continue;
            }
            addCell(table, String.valueOf(headerNo++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(table, headEntity.get(i).getString("headername"), FONT_SIZE);
            addCell(table, headEntity.get(i).getString("headervalue"), FONT_SIZE);
            addCell(table, headEntity.get(i).getString("headerdes"), FONT_SIZE);
        }
        doc.add(table);
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("获取token详见:", "createPdf_12", BOS_OPEN, new Object[0]), 14, Font.NORMAL, 3, 10, 10));
        doc.add(PdfFontUtils.getFont("https://docs.example/article/213309216688450304", 10, Font.NORMAL, 3, 10, 10));

        // 添加请求参数说明
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("请求参数说明", "createPdf_13", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 30, 10));

        // 根据API类型构建查询表格
        int apiservicetype = api.getInt("apiservicetype");
        // 自定义API的表格
        int querytableSize = ApiServiceType.CUSTOM.ordinal() == apiservicetype ||
                ApiServiceType.SCRIPT.ordinal() == apiservicetype ? 8 : 7;
        PdfPTable querytable = new PdfPTable(querytableSize);
        querytable.getDefaultCell().setBorder(PdfPCell.BOTTOM);
        querytable.setWidths(querytableSize == 7 ? QUERYCOLUMN_WIDTHS : QUERYCOLUMN_WIDTHS_CUS);
        querytable.setWidthPercentage(90);
        querytable.setHorizontalAlignment(Element.ALIGN_LEFT);

        // 添加查询参数表格
        addCellHeader(querytable, ResManager.loadKDString("序号", "createPdf_5", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(querytable, ResManager.loadKDString("参数名称", "createPdf_6", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(querytable, ResManager.loadKDString("参数类型", "createPdf_14", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        // The header follows the same rule as the width choice, so header and data rows both carry
        // 7 or 8 cells.
        if (ApiServiceType.CUSTOM.ordinal() == apiservicetype || ApiServiceType.SCRIPT.ordinal() == apiservicetype) {
            addCellHeader(querytable, ResManager.loadKDString("多值", "createPdf_35", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        }
        addCellHeader(querytable, ResManager.loadKDString("必填", "createPdf_15", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(querytable, ResManager.loadKDString("说明", "createPdf_8", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(querytable, ResManager.loadKDString("候选键", "createPdf_16", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(querytable, ResManager.loadKDString("示例", "createPdf_17", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);

        // 判断是否是v2版本的api
        boolean isVersionTwoApi = Version.TWO.getVer().equals(api.getString(VERSION));
        // 非v2版本的api走旧的参数逻辑
        if (!isVersionTwoApi) {
            // 根据 HTTP 方法加载参数
            if ("0".equals(httpmethod)) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle("open_apiservice_new",
                        new QFilter[]{new QFilter("id", "=", api.getPkValue())});
                getEntity = object.getDynamicObjectCollection("urlparamentryentity");
            } else {
                // Other codes: body rows come from the API record itself. The final local lets the
                // lambda refer to the collection, and each row's body_level is its depth from
                // getLevel, read later to indent names.
                postEntity = api.getDynamicObjectCollection("bodyentryentity");
                DynamicObjectCollection finalPostEntity = postEntity;
                // 给层级参数加值
                postEntity.forEach(it -> it.set("body_level", getLevel(finalPostEntity, it.getLong("id"))));
            }
        }

        // 层级参数设置
        // 有请求参数
        if (!getEntity.isEmpty()) {
            // v2版本或post请求的参数是树形的，按pid分组输出
            if (isVersionTwoApi || "1".equals(httpmethod)) {
                // 将查询参数分pid，第一层的pid是0，pid----id1， id2...., pid1----id1-1,id1-2
                Map<String, List<DynamicObject>> pidMap = getEntity.stream().collect(Collectors.groupingBy(it -> it.getString("pid")));
                // The last argument is true only for operation-type query APIs; it makes pageSize
                // and pageNo rows follow the top-level parameters.
                setPdfParamRow(querytable, 1, "0",
                        pidMap,
                        "bodyentryentity",
                        ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") &&
                                ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation")));
            }
            // 参数格式不一样
            else {
                // Pre-version-two APIs with codes other than "1" hold flat URL parameters, printed
                // in list order by the list overload.
                List<DynamicObject> bodyList = new ArrayList<>(getEntity);
                setPdfParamRow(querytable, bodyList);
            }
            doc.add(querytable);
            // 添加post请求示例
            if ("1".equals(httpmethod)) {
                doc.add(PdfFontUtils.getFont(ResManager.loadKDString("请求结构示例", "createPdf_18", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 30, 10));
                String jsonData;
                // Non-operation APIs, except pre-version-two custom ones, build the example from
                // their definitions: version-two custom APIs through transferToMap of postEntity,
                // and other types through getCustomParams on the record's bodyentryentity.
                // Operation APIs and pre-version-two custom APIs go to getResultData below.
                if (ApiServiceType.OPERATION.ordinal() != api.getInt("apiservicetype") && (isVersionTwoApi || ApiServiceType.CUSTOM.ordinal() != api.getInt("apiservicetype"))) {
                    if (ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype")) {
                        Map<String, Object> map = OpenApiDataToJsonFormatUtils.transferToMap(postEntity, "bodyentryentity");
                        // The serializer pretty-prints, keeps null values and formats dates; every
                        // tab is then replaced by four spaces, so indentation prints as spaces in
                        // the PDF text.
                        jsonData = JSON.toJSONString(map, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
                    }
                    else {
                        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
                        Object resultObj = CustomApiUtil.getCustomParams("bodyentryentity", bodyentryentity);
                        jsonData = JSON.toJSONString(resultObj, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
                    }
                }
                else {
                    // getResultData builds the example map from the body rows, given the field
                    // names for each row's type, name and example value.
                    Map<String, Object> resultData = OpenApiDataToJsonFormatUtils.getResultData(postEntity, "paramtype",
                            "paramname", "example");
                    // Operation queries of any version get pageSize 10 and pageNo 1 added to the
                    // example. This matches the paging rows in the table.
                    if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")
                            && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                        // put overwrites any pageSize or pageNo keys produced from the rows, so
                        // the example shows 10 and 1, the same values as the paging rows in the
                        // table.
                        resultData.put("pageSize", 10);
                        resultData.put("pageNo", 1);
                    }

                    jsonData = JSON.toJSONString(resultData, new SerializerFeature[]{SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
                }

                doc.add(PdfFontUtils.getFont(jsonData, 10, Font.NORMAL, 3, 5, 10));
            }
        }
        // 添加响应参数说明
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("返回参数说明", "createPdf_19", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 30, 10));


        // The response table has 6 columns for custom and script APIs, with multi-value added, and
        // 5 otherwise; unlike the request table it has no required or candidate-key column. Border
        // value 2 is the bottom-border constant.
        int responsetableSize = ApiServiceType.CUSTOM.ordinal() == apiservicetype ||
                ApiServiceType.SCRIPT.ordinal() == apiservicetype ? 6 : 5;
        PdfPTable responsetable = new PdfPTable(responsetableSize);
        responsetable.getDefaultCell().setBorder(2);
        responsetable.setWidths(responsetableSize == 5 ? RESPONSECOLUMN_WIDTHS : RESPONSECOLUMN_WIDTHS_CUS);
        responsetable.setWidthPercentage(90);
        responsetable.setHorizontalAlignment(Element.ALIGN_LEFT);
        addCellHeader(responsetable, ResManager.loadKDString("序号", "createPdf_5", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(responsetable, ResManager.loadKDString("参数名称", "createPdf_6", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(responsetable, ResManager.loadKDString("参数类型", "createPdf_14", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);

        if (ApiServiceType.CUSTOM.ordinal() == apiservicetype || ApiServiceType.SCRIPT.ordinal() == apiservicetype) {
            addCellHeader(responsetable, ResManager.loadKDString("多值", "createPdf_35", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        }
        addCellHeader(responsetable, ResManager.loadKDString("说明", "createPdf_8", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
        addCellHeader(responsetable, ResManager.loadKDString("示例", "createPdf_17", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);

        // An empty responseEntity leaves only the header row here, though the version-two
        // operation rows below can still fill the table.
        if (!responseEntity.isEmpty()) {
            Map<String, List<DynamicObject>> pidMap;
            // 非v2版本的api，与查询参数的处理方式一样
            if (!isVersionTwoApi) {
                // 给返回结构的参数加层级
                responseEntity.forEach(it -> it.set("resp_level", getLevel(responseEntity, it.getLong("id"))));
                pidMap = responseEntity.stream().collect(Collectors.groupingBy(it -> it.getString("pid")));
            }
            // 运算类非查询API的返回参数包装成树形结构
            else if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") &&
                    !ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                DynamicObjectCollection respentry = ApiPluginUtil.buildQueryEntryData("query", responseEntity);
                pidMap = respentry.stream().collect(Collectors.groupingBy(it -> it.getString("pid")));
            }
            // 其他情况直接按pid分组
            else {
                pidMap = responseEntity.stream().collect(Collectors.groupingBy(it -> it.getString("pid")));
            }
            // 递归打印输出
            setPdfParamRow(responsetable, 1, "0", pidMap, "respentryentity", false);
        }

        // v2版本运算类非查询API的返回信息在此处详细描述
        if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") &&
                Version.TWO.getVer().equals(api.getString(VERSION)) &&
                !ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
            int num = 1;
            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "status", FONT_SIZE);
            addCell(responsetable, "Boolean", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("接口访问是否成功", "createPdf_20", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, "true/false", FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "errorCode", FONT_SIZE);
            addCell(responsetable, "String", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("错误码", "createPdf_21", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("成功时为0，失败时返回错误码如400", "createPdf_22", BOS_OPEN, new Object[0]), FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "message", FONT_SIZE);
            addCell(responsetable, "String", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("接口调用错误信息", "createPdf_23", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("成功时为空，失败时返回错误信息", "createPdf_24", BOS_OPEN, new Object[0]), FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "data", FONT_SIZE);
            addCell(responsetable, "Object", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("结果数据", "createPdf_25", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, "", FONT_SIZE);

            // Only the save operation leaves out the filter and totalCount rows; successCount,
            // failCount and result are always added. The tree marks in these names are typed by
            // hand to match getPrefix's layout.
            if (!ApiOperationType.SAVE.getOp().equalsIgnoreCase(api.getString("operation"))) {
                addCell(responsetable, String.valueOf(num++), FONT_SIZE);
                addCell(responsetable, "  ├filter", FONT_SIZE);
                addCell(responsetable, "String", FONT_SIZE);
                addCell(responsetable, ResManager.loadKDString("过滤条件", "createPdf_26", BOS_OPEN, new Object[0]), FONT_SIZE);
                addCell(responsetable, ResManager.loadKDString("操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')", "createPdf_27", BOS_OPEN, new Object[0]), FONT_SIZE);

                addCell(responsetable, String.valueOf(num++), FONT_SIZE);
                addCell(responsetable, "  ├totalCount", FONT_SIZE);
                addCell(responsetable, "int", FONT_SIZE);
                addCell(responsetable, ResManager.loadKDString("总数", "createPdf_28", BOS_OPEN, new Object[0]), FONT_SIZE);
                addCell(responsetable, "2", FONT_SIZE);
            }

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "  ├successCount", FONT_SIZE);
            addCell(responsetable, "int", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("操作成功数量", "createPdf_29", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, "2", FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "  ├failCount", FONT_SIZE);
            addCell(responsetable, "int", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("操作失败数量", "createPdf_30", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, "2", FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "  └result", FONT_SIZE);
            addCell(responsetable, "Array", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("返回结果", "createPdf_31", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(responsetable, "[]", FONT_SIZE);
        }

        // 将返回信息表格添加到文档中
        doc.add(responsetable);

        // 添加响应结构示例

        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("返回结构示例", "createPdf_32", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 30, 10));
        // 构建响应参数数据
        if (!isVersionTwoApi) {
            // 非v2版本的返回结构
            Map<String, Object> resultData = OpenApiDataToJsonFormatUtils.getResultData(responseEntity, "respparamtype",
                    "respparamname", "respexample");
            String json = JSON.toJSONString(resultData, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
            doc.add(PdfFontUtils.getFont(json, 10, Font.NORMAL, 3, 5, 10));
        }
        // 版本为v2的运算类api
        else if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")) {
            String json;
            // 使用ApiService的静态方法实现统一处理返回结构
            if (!"query".equals(api.getString("operation"))) { // v2的操作类api
                // 生成v2的请求result的例子
                Object data = ApiService.valueOf(api.getString("operation").toUpperCase()).getResultType();
                OpenApiResult openApiResult = OpenApiResult.builder().success(data);
                json = JSON.toJSONString(openApiResult, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
            }
            else {
                // Query operations: getDataPair builds preview data from the response rows, the
                // operation and the numeric method, and only the pair's key map is serialized.
                Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair("", "respentryentity",
                        responseEntity, api.getString("operation"), api.getInt("httpmethod"));
                // 转为json
                json = JSON.toJSONString(result.getKey(), new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
            }

            doc.add(PdfFontUtils.getFont(json, 10, Font.NORMAL, 3, 5, 10));
        }
        else if (ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype")) {
            Map<String, Object> responseMap = OpenApiDataToJsonFormatUtils.transferToMap(responseEntity, "respentryentity");
            String responseJson=JSON.toJSONString(responseMap, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
            doc.add(PdfFontUtils.getFont(responseJson,10,Font.NORMAL,3,5,10));
        }
        else {
            // 先转换动态数组获取返回结果数据，再转化为json字符串
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            Object resultObj = CustomApiUtil.getCustomParams("respentryentity", respentryentity);
            String responseJson = JSON.toJSONString(resultObj, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat}).replaceAll("\t", "    ");
            doc.add(PdfFontUtils.getFont(responseJson, 10, Font.NORMAL, 3, 5, 10));
        }
        // The error-code heading is printed for every version-two API, but the table is added only
        // when the record has at least one error-code row, so an empty list leaves a bare heading.
        if (Version.TWO.getVer().equals(api.getString(VERSION))) {
            doc.add(PdfFontUtils.getFont(ResManager.loadKDString("错误码解释", "createPdf_33", BOS_OPEN, new Object[0]), 20, Font.BOLD, 3, 30, 10));
            PdfPTable errorCodeTable = new PdfPTable(2);
            errorCodeTable.getDefaultCell().setBorder(PdfPCell.BOTTOM);
            errorCodeTable.setWidths(ERRORCODECOLUMN_WIDTHS);
            errorCodeTable.setWidthPercentage(90);
            errorCodeTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            addCellHeader(errorCodeTable, ResManager.loadKDString("错误码", "createPdf_21", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
            addCellHeader(errorCodeTable, ResManager.loadKDString("错误消息", "createPdf_34", BOS_OPEN, new Object[0]), HEADER_FONT_SIZE);
            if (CollectionUtil.isNotEmpty(api.getDynamicObjectCollection("errorcodeentity"))) {
                // Each entry adds two centered cells, code then description, filling exactly one
                // row of the two-column table.
                api.getDynamicObjectCollection("errorcodeentity").stream().forEach(it -> {
                    addCell(errorCodeTable, it.getString("errorcode"), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
                    addCell(errorCodeTable, it.getString("errorcodedesc"), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
                });
                doc.add(errorCodeTable);
            }
        }
    }

    /**
     * @param table 表格
     * @param text 文本
     * @param size 字号
     */
    private static void addCellHeader(PdfPTable table, String text, float size) {
        // 对齐为居中
        addCell(table, text, size, true, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
    }

    /**
     * Body cells default to no background, left-aligned horizontally and centered vertically.
     */
    private static void addCell(PdfPTable table, String text, float size) {
        // 无背景色，左对齐
        addCell(table, text, size, false, Element.ALIGN_LEFT, Element.ALIGN_CENTER);
    }

    /**
     * 单元格
     *
     * @param table               表格
     * @param text                文本
     * @param size                字号
     * @param isHeadColor         表格头部颜色
     * @param horizontalAlignment 水平对齐
     * @param verticalAlignment   垂直对齐
     */
    private static void addCell(PdfPTable table, String text, float size, boolean isHeadColor,
                                int horizontalAlignment, int verticalAlignment) {
        // 创建一个新的 PdfPCell，并使用指定的字体和文本内容，创建一个单元格，并将其添加到 PDF 表格中
        PdfPCell cell = new PdfPCell(new Phrase(PdfFontUtils.getFont(text, size, Font.NORMAL, 3, 5, 5)));
        // 设置单元格的列跨度为1，即占据一列
        cell.setColspan(1);
        // 设置水平对齐方式，用于指定文本在单元格内水平方向上的对齐方式
        cell.setHorizontalAlignment(horizontalAlignment);
        // 设置单元格的垂直对齐方式，用于指定文本在单元格内垂直方向上的对齐方式
        cell.setVerticalAlignment(verticalAlignment);
        // 设置单元格背景颜色，用于表头。
        if (isHeadColor) {
            // RGB 211, 211, 211 is a light gray, applied only when isHeadColor is true.
            cell.setBackgroundColor(new Color(211, 211, 211));
        }

        // The table fills rows in order: each cell takes the next column, and a new row starts
        // after the last column. Callers must therefore add exactly the column count for each row,
        // or every later cell shifts.
        table.addCell(cell);
    }

    /**
     * 递归打印输出
     *
     * @param querytable  表格
     * @param preLevel    起始序号
     * @param pid         父id
     * @param pidMap      树形结构
     * @param entryKey    实体健
     * @param isOpQueryApi 是否运算类查询api
     */
    private static int setPdfParamRow(PdfPTable querytable, int preLevel, String pid, Map<String,
            List<DynamicObject>> pidMap, String entryKey, boolean isOpQueryApi) {
        // Prints one pid group and returns the next free sequence number. preLevel is the first
        // number to print and, after children are printed, the point where numbering resumes. A
        // missing or empty group returns preLevel unchanged.
        List<DynamicObject> list = pidMap.get(pid);
        if (CollectionUtil.isEmpty(list)) {
            return preLevel;
        }
        for (int i = 0; i < list.size(); i++) {
            addCell(querytable, String.valueOf(preLevel++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            DynamicObject entry = list.get(i);
            // 其他类型。层级列
            String levelName = "bodyentryentity".equals(entryKey) ? "body_level" : "resp_level";
            int level = entry.getInt(levelName);
            // 获取参数名称前缀
            String prefix = getPrefix(level, list.size() == i + 1);
            // 拼接值
            String paramName = "bodyentryentity".equals(entryKey) ? "paramname" : "respparamname";
            // A null name prints as just the prefix.
            String paramValue = prefix + (entry.get(paramName) == null ? "" : (String) entry.get(paramName));
            addCell(querytable, paramValue, FONT_SIZE);
            String paramTypeName = "bodyentryentity".equals(entryKey) ? "paramtype" : "respparamtype";
            String paramType = (String) entry.get(paramTypeName);
            addCell(querytable, paramType, FONT_SIZE);
            // 多值信息
            if (("bodyentryentity".equals(entryKey) && querytable.getNumberOfColumns() == 8) || (!"bodyentryentity".equals(entryKey) && querytable.getNumberOfColumns() == 6)) {
                String is_mul_value = "bodyentryentity".equals(entryKey) ? "is_req_mul_value" : "is_resp_mul_value";
                String mulValue = entry.getBoolean(is_mul_value) ? "Y" : "";
                addCell(querytable, mulValue, FONT_SIZE);
            }

            // Required and candidate-key cells exist only in the request table; must equal to "1"
            // prints Y.
            if ("bodyentryentity".equals(entryKey)) {
                String mustFill = ("1".equals(entry.get("must")) ? "Y" : "");
                addCell(querytable, mustFill, FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            }
            String desc = "bodyentryentity".equals(entryKey) ? "bodyparamdes" : "respdes";
            addCell(querytable, entry.getString(desc), FONT_SIZE);
            if ("bodyentryentity".equals(entryKey)) {
                String is_unique_key = entry.getBoolean("is_unique_key") ? "Y" : "";
                addCell(querytable, is_unique_key, FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            }
            String example = "bodyentryentity".equals(entryKey) ? "example" : "respexample";
            addCell(querytable, entry.getString(example), FONT_SIZE);
            // Children are printed right after their parent, depth first, and the returned number
            // continues the sequence. Recursive calls pass false, so paging rows appear only once,
            // after the top-level rows.
            if (pidMap.containsKey(entry.getString("id"))) {
                preLevel = setPdfParamRow(querytable, preLevel, entry.getString("id"), pidMap, entryKey, false);
            }
        }
        // v2版查询类api添加分页参数
        if (isOpQueryApi) {
            addPageParamCell(querytable, entryKey, preLevel);
        }
        return preLevel;
    }

    /**
     * 按url参数逐行输出
     *
     * @param querytable 表格
     * @param bodyList   参数列表
     */
    private static void setPdfParamRow(PdfPTable querytable, List<DynamicObject> bodyList) {
        // An empty list prints no rows, leaving only the header row.
        if (CollectionUtil.isEmpty(bodyList)) {
            return;
        }
        int preLevel = 1;
        for (int i = 0; i < bodyList.size(); i++) {
            addCell(querytable, String.valueOf(preLevel++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            DynamicObject entry = bodyList.get(i);
            // Level is fixed at 1, so getPrefix returns an empty string and URL parameters print
            // without indentation.
            int level = 1;
            // 获取参数名称前缀
            String prefix = getPrefix(level, bodyList.size() == i + 1);
            // 拼接值
            String paramName = "urlparamname";
            String paramValue = prefix + (entry.get(paramName) == null ? "" : (String) entry.get(paramName));
            addCell(querytable, paramValue, FONT_SIZE);
            String paramTypeName = "urlparamtype";
            String paramType = (String) entry.get(paramTypeName);
            addCell(querytable, paramType, FONT_SIZE);

            // urlparammust equal to "1" prints Y.
            String mustFill = ("1".equals(entry.get("urlparammust")) ? "Y" : "");
            addCell(querytable, mustFill, FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            String desc = "urlparamdes";
            addCell(querytable, entry.getString(desc), FONT_SIZE);
            // The candidate-key cell is left blank for URL parameters.
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            // URL parameters have no example either.
            addCell(querytable, "", FONT_SIZE);
        }
    }

    /**
     * 假造树形结构,获取参数名称前面的字符,└ ├
     *
     * @param currLevel 当前层
     * @param isLast    是否为同层最后一个
     * @return {@link String}
     */
    private static String getPrefix(int currLevel, boolean isLast) {
        // Top-level rows get no prefix. Deeper rows get three spaces per level above 1, then the
        // branch mark and a space. Example: level 3, last sibling, gives six spaces, └ and a
        // space.
        if (currLevel == 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < currLevel - 1; i++) {
            sb.append("   ");
        }
        if (isLast) {
            sb.append('└');
        }
        else {
            sb.append('├');
        }
        sb.append(' ');
        return sb.toString();
    }
    /**
     * 放返回结构第几层
     *
     * @param responseEntity 树形结构
     * @param id             当前id
     * @return int
     */
    private static int getLevel(DynamicObjectCollection responseEntity, Long id) {
        // Builds an id-to-pid map from every row, then follows parent links from id, adding one
        // per step until it reaches a pid of 0. Example: rows 1 (pid 0), 2 (pid 1) and 5 (pid 2)
        // give level 3 for id 5, through 5 to 2 to 1. With duplicate ids, the last row put decides
        // the pid. The map is rebuilt on every call.
        int level = 1;
        Map<Long, Long> map = new HashMap<>();
        responseEntity.stream().forEach(it -> map.put(it.getLong("id"), it.getLong("pid")));
        Long temp = id;
        while (map.get(temp) != 0) {
            level++;
            temp = map.get(temp);
        }
        return level;
    }

    /**
     * v2查询api请求参数添加分页参数cell
     *
     * @param querytable 请求参数表格
     * @param entryKey   参数实体健
     * @param preLevel   前一级
     */
    private static void addPageParamCell(PdfPTable querytable, String entryKey, int preLevel) {
        // Only request tables get paging rows; any other entry key adds nothing. pageSize is
        // required with example 10, and pageNo is optional with example 1. Each row writes seven
        // cells, matching the seven-column request table. preLevel is a local copy, so the
        // caller's count does not change.
        if ("bodyentryentity".equals(entryKey)) {
            // pagesize
            addCell(querytable, String.valueOf(preLevel++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(querytable, "pageSize", FONT_SIZE);
            addCell(querytable, DataType.INTEGER.type(), FONT_SIZE);
            addCell(querytable, "Y", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(querytable, ResManager.loadKDString("分页参数，分页数量", "createPdf_36", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(querytable, "10", FONT_SIZE);
            // pageNo
            addCell(querytable, String.valueOf(preLevel), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(querytable, "pageNo", FONT_SIZE);
            addCell(querytable, DataType.INTEGER.type(), FONT_SIZE);
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(querytable, ResManager.loadKDString("分页参数，查询页码", "createPdf_37", BOS_OPEN, new Object[0]), FONT_SIZE);
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            addCell(querytable, "1", FONT_SIZE);
        }
    }

}
