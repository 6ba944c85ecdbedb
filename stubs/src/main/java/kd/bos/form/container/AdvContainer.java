// Stand-in for the host platform's collapsible panel.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.runner.Screen;

public class AdvContainer extends Control {
    public void setCollapse(boolean collapse) {
        Screen.println((collapse ? "collapsed: " : "expanded: ") + getKey());
    }
}
