/*
 * Provides a shared tree-plus-list page for tax rule configurations: the tree shows the rule
 * groups under one parent node that each subclass supplies, and the list shows rules of the
 * selected group, or of every group under that parent when the root is selected. New and copy
 * toolbar operations are checked in beforeDoOperation and then, in afterDoOperation, open the rule
 * form found through RuleTypeEnum from a group id. A hyperlink click on a row opens that rule for
 * editing in the same way. getCreateOrgId picks the organisation that a new rule starts with,
 * falling back to the default organisation or 0.
 */
package kd.taxc.tcret.formplugin.zys.rule;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

/**
 * 抽离共用的树列表功能
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    /**
     * Operation key of the toolbar action that creates a rule in the selected group.
     */
    protected static final String NEWRULE = "newrule";
    protected static final String COPY = "copy";
    /**
     * Entity from which a rule is loaded by primary key before its form is opened or copied.
     */
    protected static final String TCRET_ALL_RULE_CONFIG = "tcret_all_rule_config";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the panel holding the tree's own buttons.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        Long parent = getParentTreeId();
        // Only nodes whose parent is the subclass's parent id are loaded, in order of creation
        // time.
        this.getTreeModel().getTreeFilter().add(new QFilter("parent", "=", parent));
        ((TreeListModel) this.getTreeModel()).getQueryParas().put("order", "createtime asc");
        TreeNode root = this.getTreeModel().getRoot();
        // Subclasses may overwrite this root label after calling this method.
        root.setText(ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-tcret"));
        super.refreshNode(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the page was opened without an orgid parameter, the filter defaults are left as
        // they are.
        if (null == customParams.get("orgid")) {
            return;
        }
        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            // Every common filter column on an org sub-field defaults to the passed organisation.
            if (fieldName.startsWith("org.")) {
                filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().contains("org")) {
            OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        // At the root the list is limited to rules whose group sits directly under the parent
        // node; for other nodes no filter is added here.
        if (root.getId().equals(currentNode.getId())) {
            Long parent = getParentTreeId();
            QFilter qFilter = new QFilter("group.parent", "=", parent);
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operationKey = ((FormOperate) args.getSource()).getOperateKey();
        if (NEWRULE.equals(operationKey)) {
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
            // A new rule needs a concrete group to pick its form, so creating one at the root is
            // cancelled.
            if (root.getId().equals(currentNode.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。", "AbstractRuleCollectTreeListPlugin_1", "taxc-tcret"));
                args.setCancel(true);
                return;
            }
        }
        if (COPY.equals(operationKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Copy opens one source rule, so selecting zero or more than one row cancels it;
            // afterDoOperation relies on this to read index 0.
            if (primaryKeyValues.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "AbstractRuleCollectTreeListPlugin_2", "taxc-tcret"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        if (NEWRULE.equals(operationKey)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            // The current node id is a group id, and the rule type found from it decides which
            // form opens; when that type has no form id, nothing opens.
            RuleTypeEnum nodeEnum = RuleTypeEnum.getStrategyByGroupId(currentNodeId);
            String formId = nodeEnum.getFormId();
            if (EmptyCheckUtils.isNotEmpty(formId)) {
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
                customParams.put("ruletype", "private");
                // New rules are marked private and start with the organisation chosen by
                // getCreateOrgId, sent as a string.
                customParams.put("orgid", String.valueOf(getCreateOrgId()));
                this.getView().showForm(baseShowParameter);
            }
        } else if (COPY.equals(operationKey)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            DynamicObject ruleObject = getSelectBill(Long.parseLong(primaryKeyValues[0].toString()));
            String formId = RuleTypeEnum.getStrategyByGroupId(ruleObject.getDynamicObject("group").getString("id")).getFormId();
            if (EmptyCheckUtils.isNotEmpty(formId)) {
                String orgid = ruleObject.getDynamicObject("org").getString("id");
                // The source rule's organisation is passed only when it is a tax main entity;
                // otherwise the copied form gets no orgid parameter.
                if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).getData()) {
                    baseShowParameter.getShowParameter().getCustomParams().put("orgid", orgid);
                }
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                baseShowParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
                baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
                baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow", Boolean.FALSE);
                // The form opens as a new record, using the source rule's primary key together
                // with the iscopy flag.
                baseShowParameter.setPkId(primaryKeyValues[0]);
                this.getView().showForm(baseShowParameter);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default open is cancelled and replaced by opening the form chosen from the row's
        // rule group.
        args.setCancel(true);
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject ruleObject = getSelectBill(pkid);
        // A rule without a group resolves its form from an empty group id.
        String groupId = ruleObject.getDynamicObject("group") != null ? ruleObject.getDynamicObject("group").getString("id") : "";
        //弹出详情界面
        String formId = RuleTypeEnum.getStrategyByGroupId(groupId).getFormId();
        if (EmptyCheckUtils.isNotEmpty(formId)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(pkid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

    private DynamicObject getSelectBill(Long pkid) {
        return BusinessDataServiceHelper.loadSingle(pkid, TCRET_ALL_RULE_CONFIG);
    }

    public Long getCreateOrgId() {
        // An organisation is used directly only when exactly one main organisation is selected;
        // with none or several, the current request's organisation is used.
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId;
        if (selectedMainOrgIds.size() != 1) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = selectedMainOrgIds.get(0);
        }
        //组织不是税务主体时改用默认组织，默认组织也不是税务主体或与其相同则为0
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            if (orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0) {
                orgId = 0L;
            } else {
                Boolean isTaxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId()).getData();
                if (isTaxcMainByOrgId) {
                    orgId = PermissionUtils.getDefaultOrgId();
                } else {
                    orgId = 0L;
                }
            }
        }
        return orgId;
    }

    /**
     * Subclasses supply a form id through this method.
     */
    protected abstract String sharePlanFormId();

    /**
     * Id of the tree node whose children are the rule groups; it is used by both refreshNode and
     * setFilter.
     */
    protected abstract Long getParentTreeId();
}
