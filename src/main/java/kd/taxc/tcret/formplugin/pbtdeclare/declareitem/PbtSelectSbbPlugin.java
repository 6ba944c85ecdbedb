/*
 * Backs a dialog for choosing a declaration form: initialize limits the list to the sbbid values
 * the caller passed, and each of the two buttons writes an operation log, hands a result map to
 * the parent and closes. The newsbb button returns only its key, while btnok needs a selected row
 * and returns the first one under "data". beforeClosed reads back the return map the view already
 * holds and adds the caller's changetype to it, so that value is returned even when no button
 * filled the map.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;

public class PbtSelectSbbPlugin extends AbstractFormPlugin {

	// 初始化数据
	@Override
	public void initialize() {
		BillList billlistap = this.getControl("billlistap");
		Object sbbids = this.getView().getFormShowParameter().getCustomParam("sbbids");
		// The list shows only rows whose sbbid is among the values the caller put under the sbbids
		// custom parameter.
		billlistap.setFilter(new QFilter("sbbid" ,"in", sbbids));
	}

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("newsbb", "btnok");
	}

	@Override
	public void click(EventObject evt) {
		// The cast holds because only the two buttons registered in registerListener send clicks
		// here.
		Button source = (Button) evt.getSource();
		String key = source.getKey();
		Map<String, Object> returnData = new HashMap<>();
		if ("newsbb".equals(key)) {
			returnData.put("key", "newsbb");

			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setBizAppID("0O65K4HJ9WA2");// 业务应用的全局唯一标识
			appLogInfo.setBizObjID("tcret_pbt_selectsbb");// 业务对象全局唯一标识
			ILogService service = ServiceFactory.getService(ILogService.class);

			appLogInfo.setOpName(ResManager.loadKDString("新建申报表", "PbtSelectSbbPlugin_1", "taxc-tcret", new Object[0]));
			appLogInfo.setOpDescription(ResManager.loadKDString("新建申报表成功", "PbtSelectSbbPlugin_2", "taxc-tcret", new Object[0]));
			service.addLog(appLogInfo);
		} else if ("btnok".equals(key)) {
			BillList billlistap = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			// With nothing selected, the dialog stays open and nothing is returned.
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "PbtSelectSbbPlugin_0", "taxc-tcret", new Object[] {}));
				return;
			}

			returnData.put("key", "btnok");
			// Only the first selected row is returned, even if several are selected, and its bill
			// number also fills the log description below.
			returnData.put("data", selectedRows.get(0));

			AppLogInfo appLogInfo = new AppLogInfo();
			appLogInfo.setBizAppID("0O65K4HJ9WA2");// 业务应用的全局唯一标识
			appLogInfo.setBizObjID("tcret_pbt_selectsbb");// 业务对象全局唯一标识
			ILogService service = ServiceFactory.getService(ILogService.class);

			appLogInfo.setOpName(ResManager.loadKDString("确定", "PbtSelectSbbPlugin_3", "taxc-tcret", new Object[0]));
			appLogInfo.setOpDescription(String.format(ResManager.loadKDString("确定选择编码为%s的申报表进行财产和行为税纳税申报", "PbtSelectSbbPlugin_4", "taxc-tcret", new Object[0]), selectedRows.get(0).getBillNo()));
			service.addLog(appLogInfo);
		}
		// A click from any other key still reaches here, so it returns an empty map and closes.
		this.getView().returnDataToParent(returnData);

		this.getView().close();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		FormView source = (FormView) e.getSource();
		
		// The view keeps its pending return data in a non-public field, so the field is read by
		// reflection in order to add to what click stored rather than replace it.
		Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
		AccessibleObject.setAccessible(new AccessibleObject[] { field }, Boolean.TRUE.booleanValue());
		Map<String, Object> returnData = (Map<String, Object>) ReflectionUtils.getField(field, source);
		if (returnData == null) {
			returnData = new HashMap<>(); // 没有回调内容此处会给默认值null，需要初始化
		}
		returnData.put("changetype", this.getView().getFormShowParameter().getCustomParam("changetype"));
		this.getView().returnDataToParent(returnData);
	}
}
