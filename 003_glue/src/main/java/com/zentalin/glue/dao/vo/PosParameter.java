/*
 * Carries the inputs for one DAO query or statement: positional where-clause values, positional
 * value parameters, named values, an optional row and audit attributes. Each constructor chains to
 * the no-argument one, so the two lists and the map are never null. The collection getters return
 * read-only views that still reflect later setter calls.
 */
package com.zentalin.glue.dao.vo;

import com.zentalin.glue.dao.PosAuditAttributeHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Parameter class for supporting query method of PosBaseDAO and SQL statement
 */
public class PosParameter implements PosAuditAttributeHolder {

	private List whereClauseParameters;

	private List valueParameters;

	private Map valueParametersMap;

	private String whereClause;

	private PosRow row;

	private PosAuditAttributes auditAttributes;

	public PosParameter() {

		this.whereClauseParameters = new ArrayList();
		this.valueParameters = new ArrayList();
		this.valueParametersMap = new HashMap();
	}

	public PosParameter(PosAuditAttributes auditAttributes) {

		this();
		this.auditAttributes = auditAttributes;
	}

	public PosParameter(PosRow row) {

		this();
		this.row = row;
	}

	public void setWhereClauseParameter(int index, Object object) {

		// List.add inserts rather than replaces. The index must be between 0 and the current size,
		// and reusing an index shifts the earlier value right, so set indexes 0, 1, 2 in order.
		this.whereClauseParameters.add(index, object);
	}

	public Object getWhereClauseParameter(int index) {

		return this.whereClauseParameters.get(index);
	}

	public Object[] whereClauseParamsToArray() {

		return this.whereClauseParameters.toArray();
	}

	public Object[] valueParamsToArray() {

		return this.valueParameters.toArray();
	}

	public PosRow getRow() {

		return this.row;
	}

	public void setValueParamter(int index, Object object) {

		// Follows the same insertion rule as setWhereClauseParameter.
		this.valueParameters.add(index, object);
	}

	/**
	 * Writes to the same map as setNamedParamter, so a name set both ways keeps the later value.
	 */
	public void setValueParamter(String name, Object value) {

		this.valueParametersMap.put(name, value);
	}

	public Object getValueParameter(int index) {

		return this.valueParameters.get(index);
	}

	public List getValueParameters() {

		return Collections.unmodifiableList(this.valueParameters);
	}

	public List getWhereClauseParamters() {

		return Collections.unmodifiableList(this.whereClauseParameters);
	}


	public void setWhereClause(String whereClause) {

		this.whereClause = whereClause;
	}


	public void setAuditAttributes(PosAuditAttributes auditAttributes) {

		this.auditAttributes = auditAttributes;
	}

	public PosAuditAttributes getAuditAttributes() {

		return this.auditAttributes;
	}


	/**
	 * Value for a named parameter (:name) of the statement; kept in the named value map.
	 */
	public void setNamedParamter(Object name, Object value) {

		this.valueParametersMap.put(name, value);
	}

	public Object getNamedParamter(Object name) {

		return this.valueParametersMap.get(name);
	}

	public Map getValueParametersMap() {

		return Collections.unmodifiableMap(this.valueParametersMap);
	}
	
	public String toString() {
		
		// Lists the fields by reflection, including the full parameter lists and the audit
		// attributes.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
	}
}
