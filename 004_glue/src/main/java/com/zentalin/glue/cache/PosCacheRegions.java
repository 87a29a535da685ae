package com.zentalin.glue.cache;

/**
 * <code>PosCacheRegions</code>은 빌트인 캐쉬 지역(region)들의 이름들을 
 * 상수로 정의한 인터페이스
 */
public interface PosCacheRegions {

    /** 
     * 캐쉬에서 지역을 명시하지 않을 경우 사용 할 디폴트 지역의 이름
     */
    String DEFAULT_REGION = "_default-region";

    /** <code>PosCacheManager</code>가 사용하는 <code>sql</code> 설정내용의 캐쉬 지역의 이름 */
    String SQL_REGION = "_sql-region";
    
    /** <code>PosCacheManager</code>가 사용하는 <code>sqlObject</code> 설정내용의 캐쉬 지역의 이름 */
    String SQL_STATEMENT_REGION = "_sql_statement-region";

    /** <code>PosCacheManager</code>가 사용하는 <code>Message Definition</code> 설정내용의 캐쉬 지역의 이름 */
    String MESSAGE_DEFINITION_REGION = "_message-definition-region";
    
    /** <code>PosCacheManager</code>가 사용하는 <code>Service</code> 설정내용의 캐쉬 지역의 이름 */
    String SERVICE_REGION = "_service-region";
    
    /** <code>PosCacheManager</code>가 사용하는 <code>Column</code> 설정내용의 캐쉬 지역의 이름 */
    String COLUMN_REGION = "_column-region";
}
