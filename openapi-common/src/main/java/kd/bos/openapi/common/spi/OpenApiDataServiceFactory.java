/*
 * Lazily finds the OpenApiDataService through java.util.ServiceLoader and caches the first one
 * found in a static field.
 */
package kd.bos.openapi.common.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 取注册的第一个 OpenApiDataService；没有注册时为 null
 */
public class OpenApiDataServiceFactory {

    private static volatile OpenApiDataService openApiDataService;

    public static OpenApiDataService getOpenApiDataService() {
        // A null result is not cached, so while no implementation is registered every call repeats
        // the ServiceLoader scan.
        if (openApiDataService == null) {
            Iterator<OpenApiDataService> it = ServiceLoader.load(OpenApiDataService.class).iterator();
            if (it.hasNext()) {
                openApiDataService = it.next();
            }
        }
        return openApiDataService;
    }
}
