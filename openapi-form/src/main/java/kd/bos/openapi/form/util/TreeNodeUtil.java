/*
 * Builds the tree structures shown in OpenAPI form tree views. Script trees come from
 * openapi_script_sort categories, linked by level and parent number with category numbers as node
 * ids; scripts from openapi_script are then grouped by category number and hung under the matching
 * nodes as "leaf_"-prefixed leaves. The service tree for a cloud nests apps, then business-object,
 * custom-category and AI nodes derived from version 2 API records, and the app tree lists every
 * app under an "allApp" root. getTreeNodeById and getAllChildId walk an existing tree depth first.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 树节点
 */
public class TreeNodeUtil
{
    private static final String FORM_SCRIPT_SORT = "openapi_script_sort";

    private static final String OPENAPI_SCRIPT = "openapi_script";

    /**
     * Prefix of script leaf ids; category node ids are plain category numbers, so the prefix tells
     * the two kinds of node apart.
     */
    public static final String TAG_LEAF = "leaf_";

    private static final String TREE_VIEW = "treeview";

    private static final String NODE_CLOUD = "cloud_";

    private static final String NODE_APP = "app_";

    private static final String NODE_BIZ = "biz_";

    private static final String NODE_CUS = "cus_";

    private static final String NODE_AI = "ai_";

    private static final String APPID = "appid";

    private static final String BIZID = "bizid";

    private static final String CUSID = "cusid";

    private static final String KEY_API_SERVICE_TYPE = "apiservicetype";

    private static final String ID = "Id";

    private static final String FORM_APISERVICE = "openapi_apilist";

    /**
     * 根据节点Id查找树节点
     *
     * @param node
     * @param nodeId
     * @return
     */
    public static TreeNode getTreeNodeById(TreeNode node, String nodeId)
    {
        if (node == null)
        {
            return null;
        }
        // nodeId must not be null, since equals is called on it; the search runs depth first in
        // child order and returns the first match, or null when none is found.
        if (nodeId.equals(node.getId()))
        {
            return node;
        }
        if (node.getChildren() != null && node.getChildren().size() > 0)
        {
            for (TreeNode childNode : node.getChildren())
            {
                TreeNode target = getTreeNodeById(childNode, nodeId);
                if (target != null)
                {
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * 根据节点遍历其子节点id
     *
     * @param target
     * @param node
     */
    public static void getAllChildId(List<String> target, TreeNode node)
    {
        if (target == null)
        {
            return;
        }
        // The start node's own id is added before its descendants, in preorder; a null target list
        // makes the call do nothing.
        target.add(node.getId());
        if (node.getChildren() != null)
        {
            for (TreeNode n : node.getChildren())
            {
                getAllChildId(target, n);
            }
        }
    }

    /**
     * 生成脚本目录树
     *
     * @return
     */
    public static TreeNode buildScriptSortTree()
    {
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "TreeNodeUtil_0", "bos-open-formplugin"));
        // The root id is the empty string so that fillTree matches it against top-level
        // categories, whose missing parent number is read as "".
        root.setId("");
        root.setParentid("");
        root.setIsOpened(true);
        DynamicObjectCollection scriptSort = QueryServiceHelper.query(FORM_SCRIPT_SORT, "name,number,level,isleaf,parent.number", null);
        if (scriptSort != null && scriptSort.size() > 0)
        {
            // Categories are fetched once, and fillTree rescans the whole collection at every
            // level, starting at level 1.
            fillTree(root, scriptSort, 1);
        }
        return root;
    }

    /**
     * 脚本填充
     *
     * @param root
     * @param scriptMap
     */
    public static void addScriptIntoTree(TreeNode root, Map<String, List<DynamicObject>> scriptMap)
    {
        if (scriptMap == null || scriptMap.size() == 0)
        {
            return;
        }
        // Scripts attach only to a node whose children list is null; a node that has a list, even
        // an empty one, is only descended into. Lookup is by node id, which for category nodes is
        // the category number that getAllScript uses as its key.
        if (root.getChildren() == null)
        {
            List<TreeNode> childNodeList = new ArrayList<>();
            List<DynamicObject> script = scriptMap.get(root.getId());
            if (script != null)
            {
                script.stream().forEach(it -> {
                    TreeNode node1 = new TreeNode();
                    // Each script becomes a leaf labelled with a pencil mark before its name and
                    // with id "leaf_" plus its Id, in list order.
                    node1.setText("✎ " + it.getString("name"));
                    node1.setId(TAG_LEAF + it.getString("Id"));
                    childNodeList.add(node1);
                });
                root.setChildren(childNodeList);
            }
        }
        else
        {
            for (TreeNode node : root.getChildren())
            {
                addScriptIntoTree(node, scriptMap);
            }
        }
    }

    /**
     * 按脚本分类填充脚本
     *
     * @param scriptSort
     * @return
     */
    public static Map<String, List<DynamicObject>> getAllScript(DynamicObjectCollection scriptSort)
    {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        if (scriptSort != null && scriptSort.size() > 0)
        {
            scriptSort.stream().forEach(it -> {
                // Scripts are grouped by category number, keeping query order within each group; a
                // null or empty input gives an empty map.
                String key = it.getString("script_sort.number");
                if (map.containsKey(key))
                {
                    map.get(key).add(it);
                }
                else
                {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(it);
                    map.put(key, list);
                }
            });
        }
        return map;
    }

    /**
     * 获取所有的业务脚本数据
     *
     * @return
     */
    public static DynamicObjectCollection getAllScript()
    {
        return QueryServiceHelper.query(OPENAPI_SCRIPT, "name,script_sort.number,Id", null);
    }

    /**
     * 填充脚本目录树
     *
     * @param root
     * @param collection
     * @param level
     */
    private static void fillTree(TreeNode root, DynamicObjectCollection collection, int level)
    {
        List<TreeNode> childNodeList = new ArrayList<>();
        for (DynamicObject dynamicObject : collection)
        {
            int dyLevel = dynamicObject.getInt("level");
            // A null parent number is read as "" so top-level categories match the root's empty
            // id. A row becomes a child only when its level equals the current depth and its
            // parent number equals this node's id; for example, category A at level 1 with no
            // parent goes under the root, and A01 at level 2 with parent A goes under A. Leaf rows
            // are not descended into.
            String parentNumber = dynamicObject.getString("parent.number") == null ? "" : dynamicObject.getString("parent.number");
            if (dyLevel == level && root.getId().equals(parentNumber))
            {
                String childId = dynamicObject.getString("number");
                String childName = dynamicObject.getString("name");
                TreeNode childNode = new TreeNode(root.getId(), childId, childName);
                childNodeList.add(childNode);
                if (!dynamicObject.getBoolean("isleaf"))
                {
                    fillTree(childNode, collection, level + 1);
                }
            }

        }
        // The children list is replaced, even when empty, so filling the same node again does not
        // duplicate its children.
        root.setChildren(childNodeList);
    }

    /**
     * @param tv1 服务列表树控件
     * @param cloudID 所选云节点ID
     */
    public static TreeNode buildTreeByCloud(TreeView tv1, String cloudID)
    {
        // Apps are loaded by cloud and APIs by their app's cloud with version "2"; each app is
        // then matched against every API by app Id.
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "Id,name", new QFilter("bizcloud", "=", cloudID).toArray());
        DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE,
            "Id,name,apiservicetype,bizobject.Id,bizobject.name,appid.Id,customsort.Id,customsort.name",
            new QFilter("appid.bizcloud.Id", "=", cloudID).and(new QFilter("version", "=", "2")).toArray());

        TreeNode tnApp = null;
        TreeNode tnCus = null;
        TreeNode tnAi = null;
        TreeNode tnBiz = null;
        Set<String> bizids = new HashSet<>();
        Set<String> cusids = new HashSet<>();

        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "OpenServiceListPlugin_1", "bos-form-business"));
        root.setParentid("");
        root.setIsOpened(true);
        boolean hasChild = false;
        // 填充应用节点数据
        for (DynamicObject app : apps)
        {
            // apis.length does not change in the loop, so hasChild is true for every app node
            // whenever the cloud has at least one API, and false otherwise.
            if (apis.length > 0)
            {
                hasChild = true;
            }
            tnApp = new TreeNode(null, NODE_APP + app.getString(ID), app.getString("name"), hasChild);
            //填充服务节点数据
            for (DynamicObject api : apis)
            {
                if (api.getString(APPID + "." + ID).equals(app.getString(ID)))
                {
                    // Service type "0" yields a business-object node, "2" or "3" a custom-category
                    // node and "1" an AI node; any other type adds nothing.
                    if ("0".equals(api.getString(KEY_API_SERVICE_TYPE)))
                    {
                        tnBiz = new TreeNode(
                            NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_BIZ + api.getString("bizobject.Id"),
                            api.getString("bizobject.name"), false);
                        // bizids is shared by all apps, so a business object already placed under
                        // one app is not added under a later one.
                        if (!bizids.contains(api.getString("bizobject.Id")))
                        {
                            tnApp.addChild(tnBiz);
                            bizids.add(api.getString("bizobject.Id"));
                        }
                    }
                    else if ("2".equals(api.getString(KEY_API_SERVICE_TYPE)) || "3".equals(api.getString(KEY_API_SERVICE_TYPE)))
                    {
                        // An API with no custom category goes into category "0"; the dedupe key
                        // joins the app node id and the category id, so each category appears once
                        // per app.
                        String customsortId = StringUtil.isEmpty(api.getString("customsort.Id")) ? "0" : api.getString("customsort.Id");
                        tnCus = new TreeNode(NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_CUS + customsortId,
                            api.getString("customsort.name"), false);
                        if (!cusids.contains(NODE_APP + app.getString(ID) + customsortId))
                        {
                            tnApp.addChild(tnCus);
                            cusids.add(NODE_APP + app.getString(ID) + customsortId);
                        }
                    }
                    else if ("1".equals(api.getString(KEY_API_SERVICE_TYPE)))
                    {
                        // The AI node is added once for each distinct key of app node id and raw
                        // customsort Id, checked in the same cusids set that custom categories
                        // use.
                        if (!cusids.contains(NODE_APP + app.getString(ID) + api.getString("customsort.Id")))
                        {
                            tnAi = new TreeNode(NODE_APP + app.getString(ID), NODE_AI + app.getString(ID),
                                ResManager.loadKDString("AI服务", "TreeNodeUtil_1", "bos-open-formplugin"), false);
                            tnApp.addChild(tnAi);
                            cusids.add(NODE_APP + app.getString(ID) + api.getString("customsort.Id"));
                        }
                    }
                }
            }
            root.addChild(tnApp);
        }
        // The root is added to the tree view and also returned; no existing node is removed from
        // the view first.
        tv1.addNode(root);
        return root;
    }

    /**
     * 构建应用树
     * @param formView
     * @return
     */
    public static TreeNode buildAppTree(IFormView formView) {
        TreeNode rootNode = new TreeNode(null, "allApp", ResManager.loadKDString("全部应用", "OpenApiListPlugin_9",
                "bos-open-formplugin"), true);
        rootNode.setIsOpened(true);
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "name", null);
        TreeView tv1 = (TreeView) formView.getControl(TREE_VIEW);
        // Existing nodes are cleared before the new root is added; the root is then clicked and
        // checked so the view starts on all apps.
        tv1.deleteAllNodes();
        for (DynamicObject app : apps) {
            // App node ids are "app_" plus the app Id, the same form buildTreeByCloud uses.
            TreeNode tnApp = new TreeNode("allApp", NODE_APP + app.getString(ID), app.getString("name"), false);
            rootNode.addChild(tnApp);
        }
        tv1.addNode(rootNode);
        tv1.treeNodeClick(null, "allApp");
        tv1.checkNode(rootNode);
        return rootNode;
    }

}
