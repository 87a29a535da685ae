/*
 * Deletes rows of the table named by the tablename property and records how many were removed. It
 * gathers the DAO, param-column-type, the String[] under the chkname context key, list-key and the
 * parsed param-columns, hands them to the inherited deleteRecords, and stores the count as an
 * Integer.
 */
package com.zentalin.glue.biz.activity.ext;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;

import java.util.Map;

public class PosDeleteByTableID extends PosSaveByTableID {

	/**
	 * 표준 업무단위(Activity 1단위)를 정의하는 메소드.
	 */
  public String runActivity(PosContext pc) {
  	PosGenericDao pgd = this.getDao(this.getProperty("dao"));
  	
  	String tableName = getProperty("tablename");
  	String paramType = getProperty("param-column-type");
  	String[] workingType = (String[])pc.get(getProperty("chkname"));
		String ifid = getProperty("list-key");
		Map paramColMap = parseParameters(getProperty("param-columns")); 
		
		int deleteCnt = deleteRecords(pc,pgd,tableName,paramType,workingType,ifid,paramColMap);
  	
  	String resultkey = this.getProperty("resultkey");
  	
  	// Without a resultkey property the count goes under the table name plus _deleteCnt, e.g.
  	// ORDERS_deleteCnt.
  	if (resultkey==null) resultkey = tableName + "_deleteCnt";
  	
  	pc.put(resultkey, new Integer(deleteCnt));
    return "success";
  }
}
