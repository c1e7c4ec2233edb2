/*
 * Base for KCF business plugins, where subclasses supply meta and execute against a ServiceContext
 * and carry version, HTTP version, async flag and app id.
 */
package kd.bos.kcf;

import kd.bos.openapi.kcf.utils.IdempotencyUtil;

/**
 * 业务插件执行的类
 * 
 */
public abstract class ServiceType {//NOSONAR
	
	private String ver = "1.0";
	
	public void setVsersion(String v){
		this.ver = v;
	}
	
	public String getVsersion(){
		return this.ver;
	}
	
	private String httpVer = "1.2";
	
	private boolean isAsync;
	
	private String appId;
	
	public void setHttpVersion(String v){
		this.httpVer = v;
	}
	
	public String getHttpVersion(){
		return this.httpVer;
	}
	
	public void setIsAsync(boolean v){
		this.isAsync = v;
	}
	
	public boolean getIsAsync(){
		return this.isAsync;
	}
	
	public void setAppId(String appId){
		this.appId = appId;
	}
	public String getAppId(){
		return this.appId;		
	}
	
	public void initialize(KCFConfig cfg){}
	
	/** 服务元数据配置， 定义服务请求，定义服务响应**/
	public abstract void meta(ServiceContext ctx);
	
    /** 执行服务请求 **/
	public abstract void execute(ServiceContext ctx);
	
	/**
	 * The OpenApiData is whatever KCFServlet set on the context before ServiceRuntime.execute. It
	 * is null when flow limiting is off or for AI-type APIs.
	 */
	protected void checkIdempotency(ServiceContext ctx){
		IdempotencyUtil.checkIdempotency(ctx.getRequest().getRequest(), ctx.getOpenApiData());
	}

}
