package kd.taxc.bdtaxr.formplugin.taxdeclare.querylist;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Stand-in for the tax base module's declaration query list plug-in (the list of declaration
 * records): the host's list behaviour, which project plug-ins extend.
 */
public class TaxDeclareQueryListPlugin extends AbstractListPlugin {
}
