/*
 * Shows resource-tax detail rows from tcret_zys_collect in six bill lists, split by tax period
 * (month, season, count) and kept in two sets: one shown in view status, the other in every other
 * status. initialize gives each list a filter built by QFilterUtils from the form status, the
 * sbbid custom parameter and a period-plus-isxgm condition. It also hooks packageData to format
 * each list's period column. afterBindData then picks which set of containers is visible and
 * collapses any container whose list has no rows.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.zys;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.QFilterUtils;

/**
 * 资源税税额明细
 */
public class ZysTaxDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The sbbid custom parameter must be present and numeric. A missing value becomes the
        // string "null", parseLong throws NumberFormatException, and the form fails to initialize.
        Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));

        OperationStatus status = formShowParameter.getStatus();
        // This filter is shared by all six lists and compares the flag as the string 0, so only
        // rows whose isxgm is 0 reach any list.
        QFilter isxgmFilter = new QFilter("isxgm", "=", "0");

        // 查看状态下显示的列表：按月、按季、按次
        BillList billlistap = this.getControl("billlistap");
        QFilter viewMonthFilter = new QFilter("taxsource.taxperiod", "=", "month");
        // The same status, entity and sbbid go into each of the six filters, so the lists differ
        // only by their period value.
        QFilter q1 = QFilterUtils.buildQFilter(status, "tcret_zys_collect", sbbid, viewMonthFilter.and(isxgmFilter));
        billlistap.setFilter(q1);
        // Every list registers the same handler, so the start-date column reads as one period
        // range in both sets.
        billlistap.addPackageDataListener(event -> packageData(event));


        BillList billlistap1 = this.getControl("billlistap1");
        QFilter viewSeasonFilter = new QFilter("taxsource.taxperiod", "=", "season");
        QFilter q2 = QFilterUtils.buildQFilter(status, "tcret_zys_collect", sbbid, viewSeasonFilter.and(isxgmFilter));
        billlistap1.setFilter(q2);
        billlistap1.addPackageDataListener(event -> packageData(event));

        BillList billlistap11 = this.getControl("billlistap11");
        QFilter viewCountFilter = new QFilter("taxsource.taxperiod", "=", "count");
        QFilter q3 = QFilterUtils.buildQFilter(status, "tcret_zys_collect", sbbid, viewCountFilter.and(isxgmFilter));
        billlistap11.setFilter(q3);
        billlistap11.addPackageDataListener(event -> packageData(event));


        // 非查看状态下显示的列表：按月、按季、按次
        BillList billlistap2 = this.getControl("billlistap2");
        QFilter editMonthFilter = new QFilter("taxsource.taxperiod", "=", "month");
        // This is built exactly like the view-status month filter; which of the two month lists
        // the user sees is decided in afterBindData, not here.
        QFilter q4 = QFilterUtils.buildQFilter(status, "tcret_zys_collect", sbbid, editMonthFilter.and(isxgmFilter));
        billlistap2.setFilter(q4);
        billlistap2.addPackageDataListener(event -> packageData(event));


        BillList billlistap12 = this.getControl("billlistap12");
        QFilter editSeasonFilter = new QFilter("taxsource.taxperiod", "=", "season");
        QFilter q5 = QFilterUtils.buildQFilter(status, "tcret_zys_collect", sbbid, editSeasonFilter.and(isxgmFilter));
        billlistap12.setFilter(q5);
        billlistap12.addPackageDataListener(event -> packageData(event));

        BillList billlistap111 = this.getControl("billlistap111");
        QFilter editCountFilter = new QFilter("taxsource.taxperiod", "=", "count");
        QFilter q6 = QFilterUtils.buildQFilter(status, "tcret_zys_collect", sbbid, editCountFilter.and(isxgmFilter));
        billlistap111.setFilter(q6);
        billlistap111.addPackageDataListener(event -> packageData(event));


    }

    @Override
    public void afterBindData(EventObject e) {


        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // Any status other than VIEW, such as add or edit, shows the second set of containers.
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(Boolean.TRUE, "advconap","advconap1","advconap11");
            this.getView().setVisible(Boolean.FALSE, "advconap2","advconap12","advconap111");
        } else {
            this.getView().setVisible(Boolean.TRUE, "advconap2","advconap12","advconap111");
            this.getView().setVisible(Boolean.FALSE, "advconap","advconap1","advconap11");
        }

        BillList billlistap = this.getControl("billlistap");
        BillList billlistap1 = this.getControl("billlistap1");
        BillList billlistap11 = this.getControl("billlistap11");
        AdvContainer advconap = this.getControl("advconap");
        AdvContainer advconap1 = this.getControl("advconap1");
        AdvContainer advconap11 = this.getControl("advconap11");

        BillList billlistap2 = this.getControl("billlistap2");
        BillList billlistap12 = this.getControl("billlistap12");
        BillList billlistap111 = this.getControl("billlistap111");
        AdvContainer advconap2 = this.getControl("advconap2");
        AdvContainer advconap12 = this.getControl("advconap12");
        AdvContainer advconap111 = this.getControl("advconap111");

        //有数据展开,无数据收起
        advconap.setCollapse(!(billlistap.queryBillDataCount() > 0));
        // Each call queries the row count of its list under the filter set in initialize, so the
        // collapse state follows that filter.
        advconap1.setCollapse(!(billlistap1.queryBillDataCount() > 0));
        advconap11.setCollapse(!(billlistap11.queryBillDataCount() > 0));
        advconap2.setCollapse(!(billlistap2.queryBillDataCount() > 0));
        advconap12.setCollapse(!(billlistap12.queryBillDataCount() > 0));
        advconap111.setCollapse(!(billlistap111.queryBillDataCount() > 0));
    }

    /**
     * Runs for each cell the lists package; cells of other columns keep their default text.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the skssqq column is rewritten, and it also reads skssqz from the same row, so both
        // dates must be present in that row's data.
        if ("skssqq".equals(columnDesc.getKey())) {
            String startdate = DateUtils.format(data.getDate("skssqq"), "yyyy-MM-dd");
            String enddate = DateUtils.format(data.getDate("skssqz"), "yyyy-MM-dd");

            // The cell text becomes two yyyy-MM-dd dates joined by a tilde; the stored date values
            // are left as they are.
            e.setFormatValue(startdate + "~" + enddate);
        }
    }
}
