package com.zentalin.glue.dao.bc4j;

/**
 * BC4J Aplication Module 정보.
 * @see com.zentalin.glue.dao.bc4j.PosAppModuleProviderImpl#setAppModuleDefinition(PosAppModuleDefinition)
 */
public class PosAppModuleDefinition {
	/**
	 * 어플리케이션 모듈 정의 파일 이름.
	 */
	private String appModuleDefName;
	/**
	 * 어플리케이션 모듈 정의 이름.
	 */
	private String appModuleConfigName;
	/**
	 * 생성자.
	 */
	public PosAppModuleDefinition() {
	}
	/**
	 * 어플리케이션 모듈 정의 파일의 이름을 지정한다.
	 * @param sAppModuleDefName
	 */
	public void setAppModuleDefName(String sAppModuleDefName) {
		// Stored as given; a null name is accepted here and only fails when the provider creates
		// the root module.
		appModuleDefName = sAppModuleDefName;
	}
	/**
	 * 어플리케이션 모듈 정의 파일의 이름을 리턴한다.
	 * @return
	 */
	public String getAppModuleDefName() {
		return appModuleDefName;
	}
	/**
	 * 어플리케이션 모듈 정의 파일에서 정의한 정의 이름을 지정한다.
	 * @param sAppModuleConfigName
	 */
	public void setAppModuleConfigName(String sAppModuleConfigName) {
		// Used with the definition name in Configuration.createRootApplicationModule, so the two
		// must name a matching configuration.
		appModuleConfigName = sAppModuleConfigName;
	}
	/**
	 * 어플리케이션 모듈 정의 파일에서 정의한 정의 이름을 리턴한다.
	 * @return
	 */
	public String getAppModuleConfigName() {
		return appModuleConfigName;
	}
}
