/*
 * Exports one API definition from "openapi_apilist" as a PDF written to a temporary file. The id
 * constructor loads the record with the fields in queryaram. It files the body entries as GET or
 * POST entries depending on httpmethod. build then hands those collections to CreatePdfText and
 * returns the path of the written file.
 */
package kd.bos.openapi.form.util.pdf;

import com.lowagie.text.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenApiPdfBuilder {

    private static final Log logger = LogFactory.getLog(OpenApiPdfBuilder.class);

    private String httpmethod;

    private DynamicObject api;

    private DynamicObjectCollection headEntity;

    private DynamicObjectCollection getEntity;

    private DynamicObjectCollection postEntity;

    private DynamicObjectCollection responseEntity;

    /**
     * Every field that the constructor reads or that CreatePdfText uses from api must be listed
     * here for loadSingle to return it.
     */
    String queryaram = "apiservicetype,operation,name,discription,httpmethod,urlformat,filterparam,headerentryentity.id,headerentryentity.headername,headerentryentity" +
            ".headervalue,headerentryentity.headerdes,bodyentryentity.id,bodyentryentity.pid,bodyentryentity.paramname,objpropname,is_unique_key," +
            "body_level,is_body_custom,paramtype,must,example,bodyparamdes," +
            "respentryentity.pid,respparamname,respobjpropname,respparamtype,respparammust,respexample,resp_level,is_resp_custom,respdes," +
            "version,errorcodeentity.errorcode,errorcodeentity.errorcodedesc,appid,classname,methodname,urlformat,bodyentryentity.is_req_mul_value,respentryentity.is_resp_mul_value";

    /**
     * This leaves all the entity fields null.
     */
    public OpenApiPdfBuilder(){}

    public OpenApiPdfBuilder(Long fid){
        api = BusinessDataServiceHelper.loadSingle(fid,"openapi_apilist",queryaram);
        httpmethod = (String) api.get("httpmethod");
        headEntity = (DynamicObjectCollection) api.get("headerentryentity");
        // Only the code "0" takes the GET branch. Exactly one of getEntity or postEntity is set,
        // and the other stays null. httpmethod must be non-null, or equals throws.
        if(httpmethod.equals("0")){
            getEntity = (DynamicObjectCollection) api.get("bodyentryentity");
        }
        else{
            postEntity = (DynamicObjectCollection) api.get("bodyentryentity");
        }
        responseEntity = (DynamicObjectCollection) api.get("respentryentity");
    }

    public String build(){

        Document pdf = null;
        // Relative to the working directory and named by the current millis plus a random part,
        // e.g. "./1234567890123_<uuid>_tmp", so concurrent builds do not share the file.
        String fp = "." + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID() + "_tmp";
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fp);
            // The stream opened on fp is handed over here, so the file already exists on disk
            // before any content is written.
            pdf = CreatePdfText.createPdf(fp, fileOutputStream);
            CreatePdfText.createFile(pdf, httpmethod, headEntity, getEntity, postEntity,responseEntity,api);
        } catch (Exception e) {
            logger.error("导出失败", e);
            // The exception is logged and then rethrown unchecked, so callers of build do not
            // declare checked exceptions. A partly written file may be left at fp.
            throw new RuntimeException(e);
        }
        finally {
            if (pdf != null) {
                // 执行完pdf的写操作后，必须关闭文档，否则写操作不生效。
                try {
                    pdf.close();
                } catch (Exception e) {
                    logger.info("导出失败", e);
                }
            }
            // The stream is closed only after the document, so that whatever the document writes
            // on closing still reaches the stream.
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    logger.info("导出失败", e);
                }
            }
        }
        // Returns the relative path of the finished PDF. Nothing in this class deletes the file,
        // so removing it is left to the caller.
        return fp;
    }
}
