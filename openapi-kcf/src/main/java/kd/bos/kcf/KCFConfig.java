package kd.bos.kcf;

/**
 * KCF 服务配置，交给业务插件的 initialize
 */
public class KCFConfig {
}
