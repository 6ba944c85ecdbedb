/*
 * Extends the project listener. After the parent caches or clears the project id, it looks up an
 * existing liquidation declaration of that project and copies its period into the form.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 清算项目变化：缓存项目id；项目已有清算申报表时带出其所属期
 */
public class QsXmListener extends XmListener {

    @Override
    public String propertyChanged(IFormView view, PropertyChangedArgs args, String[] taxLimits) {
        // The parent returns null for any other property, so the lookup runs only when the project
        // field changed and still holds a value.
        String changetype = super.propertyChanged(view, args, taxLimits);
        DynamicObject xm = (DynamicObject) view.getModel().getValue("tdzzsxm");
        if (changetype == null || xm == null) {
            return changetype;
        }
        // Takes one declaration record of type latqs for the project's source id; when none is
        // found, the period fields are left as entered.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "skssqq,skssqz",
                new QFilter[]{new QFilter("taxsourceid", "=", xm.getLong("id")), new QFilter("type", "=", "latqs")});
        if (nsrxx != null) {
            view.getModel().beginInit();
            view.getModel().setValue("skssqq", nsrxx.getDate("skssqq"));
            view.getModel().setValue("skssqz", nsrxx.getDate("skssqz"));
            view.getModel().endInit();
        }
        return changetype;
    }
}
