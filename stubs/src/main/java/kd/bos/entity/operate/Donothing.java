// Stand-in for the host platform's operation that only fires the form's events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, FormView view) {
        super(operateKey, view, "donothing", null);
    }
}
