/*
 * Maps a draft entity name to the calculation engine, engine service and service provider for that
 * draft type. Three static maps are filled once in the static initializer and are then only read
 * by the three lookup methods. Each lookup returns null for a name that was never registered.
 * tcret_fcscj_taxdraft, tcret_fcscz_taxdraft and tcret_cztds_taxdraft each get their own
 * FcsServiceProvider, while tcret_ccs_taxdraft gets a CcsServiceProvider.
 */
package kd.taxc.tcret.business.draft;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsHireEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsPriceEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsTdsEngineServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.common.constant.TcretDraftConstant;

public class DraftCalculateServiceFactory implements TcretDraftConstant {
    /**
     * Keyed by draft entity name. Its engine objects are separate from those in engineServiceMap,
     * so one key returns two different instances from the two getters.
     */
    private static Map<String, AbstractEngine> serviceMap = new HashMap<>();
    private static Map<String, EngineService> engineServiceMap = new HashMap<>();
    private static Map<String, ServiceProvider> providerServiceMap = new HashMap<>();
    /**
     * Returns null for tcret_ccs_taxdraft, which is registered in the other two maps but not in
     * this one.
     */
    public static AbstractEngine getService(String category){
        return serviceMap.get(category);
    }
    public static EngineService getEngineService(String category){
        return engineServiceMap.get(category);
    }
    
    public static ServiceProvider getProviderServiceMap(String category) {
		return providerServiceMap.get(category);
	}
     static {
        serviceMap.put("tcret_fcscj_taxdraft",new FcsPriceEngineServiceImpl());
        serviceMap.put("tcret_fcscz_taxdraft",new FcsHireEngineServiceImpl());
        serviceMap.put("tcret_cztds_taxdraft",new FcsTdsEngineServiceImpl());
        engineServiceMap.put("tcret_fcscj_taxdraft", new FcsPriceEngineServiceImpl());
        engineServiceMap.put("tcret_fcscz_taxdraft", new FcsHireEngineServiceImpl());
        engineServiceMap.put("tcret_cztds_taxdraft", new FcsTdsEngineServiceImpl());
        engineServiceMap.put("tcret_ccs_taxdraft", new CcsEngineServiceImpl());
        providerServiceMap.put("tcret_fcscj_taxdraft", new FcsServiceProvider());
        providerServiceMap.put("tcret_fcscz_taxdraft", new FcsServiceProvider());
        providerServiceMap.put("tcret_cztds_taxdraft", new FcsServiceProvider());
        providerServiceMap.put("tcret_ccs_taxdraft", new CcsServiceProvider());
    }
}
