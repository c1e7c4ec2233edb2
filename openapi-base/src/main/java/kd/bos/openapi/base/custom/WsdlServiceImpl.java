/*
 * Builds a WSDL target namespace from the package part of a class name, working on the name string
 * alone.
 */
package kd.bos.openapi.base.custom;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.openapi.api.WsdlService;

/**
 * WSDL服务：自定义API类的命名空间由包名倒序得到，如 kd.bos.demo.DemoApi 为 http://demo.bos.kd/
 */
public class WsdlServiceImpl implements WsdlService {

    @Override
    public String genNameSpace(String className) {
        List<String> parts = Arrays.asList(ClassUtils.getPackageName(className).split("\\."));
        // Arrays.asList gives a fixed-size list, but Collections.reverse only swaps elements, so
        // it can reorder that list in place.
        Collections.reverse(parts);
        return "http://" + String.join(".", parts) + "/";
    }
}
