/*
 * Looks up business service implementations by the simple name of a class. The first lookup passes
 * the package keys in SCAN_PACKAGE_MAP to ServiceFactoryUtils.getServiceInfo once and caches the
 * name-to-class-name pairs it returns in SERVICE_MAP. getService and createInstance both translate
 * a name through getServiceName. They then hand the class name to different TypesContainer calls.
 */
package kd.hdtc.hrcc.business.common;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.ServiceFactoryUtils;

public class ServiceFactory {

    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    /**
     * Volatile, so the write after putAll makes the filled SERVICE_MAP visible to threads that
     * read true here without taking the lock.
     */
    private static volatile boolean inited = false;

    private static final Map<String, String> SCAN_PACKAGE_MAP =
            ImmutableMap.<String, String>builder()
                    .put("kd.hdtc.hrcc.business.domain.config", "")
                    .put("kd.hdtc.hrcc.business.domain.config.entity", "")
                    .put("kd.hdtc.hrcc.business.domain.transfer.configgroup", "")
                    .put("kd.hdtc.hrcc.business.domain.transfer.configitem", "")
                    .put("kd.hdtc.hrcc.business.domain.transfer.entity", "")
                    .put("kd.hdtc.hrcc.business.domain.common.entity", "")
                    .put("kd.hdtc.hrcc.business.domain.confcenter", "")
                    .put("kd.hdtc.hrcc.business.domain.confcenter.entity", "")
                    .put("kd.hdtc.hrcc.business.domain.setcenter", "")
                    .put("kd.hdtc.hrcc.business.domain.setcenter.entity", "")
                    .put("kd.hdtc.hrcc.business.application.service.transferconf", "")
                    .put("kd.hdtc.hrcc.business.application.transfer", "")
                    .put("kd.hdtc.hrcc.business.application.fileimport", "")
                    .put("kd.hdtc.hrcc.business.application.external.entity", "")
                    .put("kd.hdtc.hrcc.business.application.external", "")
                    .put("kd.hdtc.hrcc.business.domain.fileimport", "")
                    .put("kd.hdtc.hrcc.business.domain.fileimport.file", "")
                    .put("kd.hdtc.hrcc.business.domain.fileimport.entity", "")
                    .build();

    private static void initServiceMap() {
        if (!inited) {
            // Double-checked: the outer test skips locking once loaded, and the inner test stops a
            // thread that waited for the lock from scanning again. If getServiceInfo throws,
            // inited stays false and the next lookup retries.
            synchronized (ServiceFactory.class) {
                if (!inited) {
                    SERVICE_MAP.putAll(ServiceFactoryUtils.getServiceInfo(SCAN_PACKAGE_MAP));
                    inited = true;
                    LOG.info("ServiceFactory inited, {} service inited", SERVICE_MAP.size());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // The key is the simple name only, so Foo.class and any other class named Foo hit the same
        // entry. The cast is unchecked; a mismatched implementation shows up as a
        // ClassCastException where the caller assigns the result.
        return (T) getService(clazz.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<T> clazz) {
        return (T) TypesContainer.createInstance(getServiceName(clazz.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        return TypesContainer.getOrRegisterSingletonInstance(getServiceName(serviceName));
    }

    private static String getServiceName(String serviceName) {
        initServiceMap();
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name fails at once with a localized RuntimeException, with the requested name
        // substituted for %s.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "hdtc-hrcc-business", new Object[0]), serviceName));
        }
        return className;
    }

}
