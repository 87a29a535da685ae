/*
 * Holds audit data in one of two forms: key arrays whose values are resolved from a PosContext, or
 * an object type, object id and program id cut to fixed lengths. The context constructor fills the
 * value lists index by index alongside the key arrays. The id constructors run the length check
 * once, while the setters store values unchanged.
 */
package com.zentalin.glue.dao.vo;

import com.zentalin.glue.context.PosContext;

import java.util.ArrayList;
import java.util.List;

/**
 * audit attribute class
 */

public class PosAuditAttributes {

	private String objectType;

	private String objectId;

	private String programId;

	public static final int OBJECT_TYPE_LEN = 1;

	public static final int OBJECT_ID_LEN = 22;

	public static final int PROGRAM_ID_LEN = 22;

	/**
	 * Null until the context constructor or a setter assigns a list.
	 */
	private List insertAuditValue = null;

	private String[] insertAuditKey = null;

	private List updateAuditValue = null;

	private String[] updateAuditKey = null;

	public PosAuditAttributes() {

	}

	/**
	 * Both key arrays must be non-null because their lengths are read, and each value list ends up
	 * the same length as its key array.
	 */
	public PosAuditAttributes(String[] insertAuditKey, String[] updateAuditKey, PosContext posContext) {

		this.insertAuditKey = insertAuditKey;
		this.updateAuditKey = updateAuditKey;
		this.insertAuditValue = new ArrayList();
		this.updateAuditValue = new ArrayList();
		Object object;

		for (int i = 0; i < insertAuditKey.length; i++) {

			object = posContext.get(insertAuditKey[i]);
			// A key missing from the context falls back to session user data. If neither has it,
			// null is still added so that later keys keep their positions.
			if (object == null) {

				object = posContext.getSessionUserData(insertAuditKey[i]);
			}
			this.insertAuditValue.add(object);
		}

		for (int i = 0; i < updateAuditKey.length; i++) {

			object = posContext.get(updateAuditKey[i]);

			if (object == null) {

				object = posContext.getSessionUserData(updateAuditKey[i]);
			}

			this.updateAuditValue.add(object);
		}
	}

	public PosAuditAttributes(String objectType, String objectId) {

		this(objectType, objectId, null);
	}

	public PosAuditAttributes(String objectType, String objectId, String programId) {

		this.objectType = objectType;
		this.objectId = objectId;
		this.programId = programId;
		verifyAttributeLength();
	}

	public void setObjectType(String objectType) {

		this.objectType = objectType;
	}

	public String getObjectType() {

		return objectType;
	}

	public void setObjectId(String objectId) {

		this.objectId = objectId;
	}

	public String getObjectId() {

		return objectId;
	}

	public void setProgramId(String programId) {

		this.programId = programId;
	}

	public String getProgramId() {

		return programId;
	}

	private void verifyAttributeLength() {

		// A value longer than its limit keeps only its leading characters: an objectId of 30
		// characters keeps its first 22, and a type of "AB" becomes "A". Null values pass through
		// unchanged.
		if (objectType != null && objectType.length() > OBJECT_TYPE_LEN) {

			objectType = objectType.substring(0, OBJECT_TYPE_LEN);
		}

		if (objectId != null && objectId.length() > OBJECT_ID_LEN) {

			objectId = objectId.substring(0, OBJECT_ID_LEN);
		}

		if (programId != null && programId.length() > PROGRAM_ID_LEN) {

			programId = programId.substring(0, PROGRAM_ID_LEN);
		}
	}

	public void setInsertAuditValue(List insertAuditValue) {

		this.insertAuditValue = insertAuditValue;
	}

	public List getInsertAuditValue() {

		return insertAuditValue;
	}

	public void setInsertAuditKey(String[] insertAuditKey) {

		this.insertAuditKey = insertAuditKey;
	}

	public String[] getInsertAuditKey() {

		return insertAuditKey;
	}

	public void setUpdateAuditValue(List updateAuditValue) {

		this.updateAuditValue = updateAuditValue;
	}

	public List getUpdateAuditValue() {

		return updateAuditValue;
	}

	public void setUpdateAuditKey(String[] updateAuditKey) {

		this.updateAuditKey = updateAuditKey;
	}

	public String[] getUpdateAuditKey() {

		return updateAuditKey;
	}
}
