package com.zentalin.glue.component;

import com.zentalin.glue.bean.PosBeanFactory;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;

/**
 * 콤포넌트 공통사항 구현
 * 
 */
public abstract class PosComponentImpl implements PosComponentIF, PosConstants {

	protected PosBeanFactory bean;
	
	/** 생성자 */
	public PosComponentImpl() {
		// Read once in the constructor. Each singleton component keeps the bean factory that
		// existed when it was built.
		bean = PosContext.getBeanFactory();
	}

	/**
	 * Subclasses override doProcess. The default returns the context unchanged.
	 */
	public PosContext processComponent(PosContext ctx) {
		return doProcess(ctx);
	}
	
	/* 
	 *  컴포넌트 처리의 실제 로직
	 */
	public PosContext doProcess(PosContext ctx) {
		return ctx;
	}
	
	/**
	 * 메시지 레이아웃 정보 Impl. 생성
	 * @param ctx Context
	 * @return
	 */
	protected PosMessageLayoutIF getMessageLayoutImpl(PosContext ctx) {
		// 레이아웃 정보 Bean Id 정보 획득
		String layoutBeanId = (String)ctx.get(MSG_LAYOUT);
		
		// The fallback bean id is the same string as the context key, "layout".
		if(layoutBeanId==null) layoutBeanId = DEFAULT_LAYOUT;
		
		// 레이아웃 Impl. 생성
		PosMessageLayoutIF layout = (PosMessageLayoutIF)bean.getBeanObject(layoutBeanId);
		
		return layout;
	}
}
