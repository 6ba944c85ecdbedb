package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

/**
 * Stand-in for the tax base module's declaration step bar. The stand-in host has no step
 * control, so the steps' state is kept in the page cache under "declaresteps"
 * (count,focus,status).
 */
public class DeclareStepsUtils {

    public static void resetSteps(int stepCount, String focusPage, String status, IFormView view) {
        view.getPageCache().put("declaresteps", stepCount + "," + focusPage + "," + status);
    }
}
