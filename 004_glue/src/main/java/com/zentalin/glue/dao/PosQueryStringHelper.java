/*
 * Rewrites SQL text for the DAO layer: it adds audit columns and placeholders to UPDATE and INSERT
 * statements, wraps queries for counting, filtering and ordering, and turns named :parameters into
 * JDBC '?' markers while collecting their names. Every member is static. setDatabaseProductName
 * fills the database-kind flags that getCountQuery reads, so it must run first for the MySQL or
 * SQL Server forms to appear. getDmlType classifies a statement by its leading word, and
 * getAuditStatement dispatches on the same 2/3 codes to the update or insert rewrite.
 * getBindingName and createQueryDefinition share DELIMITER_CHARS to find where a parameter name
 * ends.
 */
package com.zentalin.glue.dao;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.manager.PosQueryDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PosQueryStringHelper {
    /**
     * Selector codes passed to indexOfKeyword to choose which keyword it searches for; the values
     * only need to differ from each other.
     */
    private static final int SELECT_FLAG = 1;
    private static final int FROM_FLAG = 2;
    private static final int WHERE_FLAG = 4;
    
    
    /**
     * Process-wide state written only by setDatabaseProductName. The three flags start false, so
     * until it is called getCountQuery takes the generic COUNT(1) form with no SQL Server rewrite.
     */
    private static String  databaseProductName    = "";
    private static boolean oracleDriver           = false;
    private static boolean mssqlDriver           = false;
    private static boolean mysqlDriver           = false;

    /**
     * Characters that end a named parameter name; the earliest one after position 0 in a token
     * marks the cut point in getBindingName and createQueryDefinition.
     */
    private static final String DELIMITER_CHARS = " \n\r\f\t,()=<>&|+-=/*'^![]#~\\";

    public final static String OPEN_PARENTHESIS  = "(";
    public final static String CLOSE_PARENTHESIS = ")";
    /**
     * Closes the counted subquery and names it FIND_FOR_NAVIGATION_PAGE, since MySQL and SQL
     * Server require an alias on a derived table in FROM.
     */
    public final static String CLOSE_PARENTHESIS_NAVI_PAGE = ") FIND_FOR_NAVIGATION_PAGE";

    public static final String SELECT  = "SELECT ";
    public static final String SELECT_II  = "SELECT";
    public static final String WHERE   = "WHERE ";
    public static final String COUNT_STMT_MYSQL  = "SELECT COUNT(0) FROM (";
    public static final String COUNT_STMT  = "SELECT COUNT(1) FROM (";
    public static final String SQLSERVER_TOP_KEYWORD  = "SELECT TOP 100 PERCENT ";

    /**
     * Constants for audit attributes
     * LAST_UPDATED_OBJECT_TYPE,LAST_UPDATED_OBJECT_ID,LAST_UPDATE_PROGRAM_ID,
     * LAST_UPDATE_TIMESTAMP.
     */
    public static final String UPDATE_AUDIT_STMT =
            ",LAST_UPDATED_OBJECT_TYPE=?,LAST_UPDATED_OBJECT_ID=?" +
            ",LAST_UPDATE_PROGRAM_ID=?,LAST_UPDATE_TIMESTAMP=? ";

    /**
     * Constants for audit attributes
     * CREATED_OBJECT_TYPE,CREATED_OBJECT_ID,CREATED_PROGRAM_ID,CREATION_TIMESTAMP,
     * LAST_UPDATED_OBJECT_TYPE,LAST_UPDATED_OBJECT_ID,LAST_UPDATE_PROGRAM_ID,
     * LAST_UPDATE_TIMESTAMP.
     */
    public static final String INSERT_AUDIT_ATTR_STMT =
            ",CREATED_OBJECT_TYPE,CREATED_OBJECT_ID,CREATED_PROGRAM_ID,CREATION_TIMESTAMP," +
            "LAST_UPDATED_OBJECT_TYPE,LAST_UPDATED_OBJECT_ID,LAST_UPDATE_PROGRAM_ID," +
            "LAST_UPDATE_TIMESTAMP";

    /**
     * Constants for audit attributes' Value
     * ?,?,?,?,?,?,?,?
     */
    public static final String INSERT_AUDIT_VALUE_STMT =
            ",?,?,?,?,?,?,?,?)";

    /**
     * Constants for wrapping a query as a subquery:
     * SELECT * FROM ( query ) INNER_QRY_ WHERE ... ORDER BY ...
     */
    public static final String SELECT_HEADER = "SELECT * FROM ( ";
    /**
     * Alias for the wrapped query, so the appended WHERE and ORDER BY apply to the inner result's
     * columns.
     */
    public static final String SELECT_TAIL 	= " ) INNER_QRY_ ";    
    public static final String ORDER_BY_CLAUSE 	= " ORDER BY ";

	/**
	 * @param query
	 * @return String
	 * @throws PosBadSqlGrammarException 
	 */
	public static String getCountQuery(String query) throws PosBadSqlGrammarException {
		// Builds SELECT COUNT(...) FROM ( query ) FIND_FOR_NAVIGATION_PAGE. MySQL gets COUNT(0),
		// and every other database gets COUNT(1).
		StringBuffer sb = new StringBuffer();
		
		if(mysqlDriver) {
			sb.append(COUNT_STMT_MYSQL);
		} else {
			sb.append(COUNT_STMT);
		}
		
		if(mssqlDriver) {
			// SQL Server keeps an ORDER BY inside a derived table only with TOP, so the text after
			// the first SELECT is re-prefixed with SELECT TOP 100 PERCENT. For example, 'SELECT a
			// FROM t ORDER BY a' becomes 'SELECT COUNT(1) FROM (SELECT TOP 100 PERCENT a FROM t
			// ORDER BY a) FIND_FOR_NAVIGATION_PAGE'. The cut skips SELECT.length(), seven
			// characters, past the match.
			int selectQueryIndex = query.toUpperCase().indexOf(SELECT_II);
			sb.append(SQLSERVER_TOP_KEYWORD)
			  .append(query.subSequence(selectQueryIndex + SELECT.length(), query.length()))
			  .append(CLOSE_PARENTHESIS_NAVI_PAGE);
		} else {
			sb.append(query).append(CLOSE_PARENTHESIS_NAVI_PAGE);
		}
		return sb.toString();
	}
    
	public static String getAuditStatementForUpdate(String sqlStmt) {
		String upperStmt  = sqlStmt.toUpperCase();
		// Without any SELECT the statement is a plain UPDATE and gets the audit columns directly.
		int selectIndex = indexOfKeyword(upperStmt, SELECT_FLAG);
		if(selectIndex < 0) {
			return insertUpdateAudit(upperStmt, sqlStmt);
		}
		
		// Only the text before the first SELECT is checked. A WHERE there means the SELECT sits in
		// the WHERE clause and is accepted, while no WHERE means the SELECT is inside the SET part
		// and is rejected. For example, 'UPDATE T SET A=? WHERE B IN (SELECT ...)' passes, but
		// 'UPDATE T SET A=(SELECT ...) WHERE B=?' throws.
		String targetStmt = upperStmt.substring(0, selectIndex);
		
		int whereIndex = indexOfKeyword(targetStmt, WHERE_FLAG); 
		if(whereIndex > 0) {
			return insertUpdateAudit(upperStmt, sqlStmt);
		} else {
			return rejectUnsupportedUpdate(upperStmt, sqlStmt);
		}
	}
    static String rejectUnsupportedUpdate(String upperStmt, 
			String sqlStmt) {
		// Always throws PosDaoException; the String return type only lets callers use it as a
		// return expression.
		throw new PosDaoException("NOT SUPPORT. ex) 'UPDATE ~ SET [SELECT] WHERE ~'");
	}


	/**
	 * Plain substring search in text the caller has already upper-cased, so any occurrence of the
	 * letters counts. It returns -1 when the keyword is absent or the flag is unknown, and throws
	 * PosBadSqlGrammarException when the keyword starts the text.
	 */
	static int indexOfKeyword(String sqlStmt, int keyword) {
		int indexOf = -1;
		if(keyword == SELECT_FLAG) {
			indexOf = sqlStmt.indexOf(SELECT_II);
		} else if(keyword == FROM_FLAG) {
			indexOf = sqlStmt.indexOf("FROM");
		} else if(keyword == WHERE_FLAG) {
			indexOf = sqlStmt.indexOf("WHERE");
		}
		
		if(indexOf == 0) {
			throw new PosBadSqlGrammarException("Invalid Query Statement");
		}
		return indexOf;
	}



	private static String insertUpdateAudit(String upperStmt, 
			String sqlStmt) {
		try {
			// The first WHERE followed by whitespace matches. With no match the audit columns
			// are appended after the whole statement. The four audit
			// placeholders land between the SET values and the WHERE values. For example, "UPDATE
			// T SET A=? WHERE B=?" binds A, then the four audit values, then B.
			Matcher whereMatcher = Pattern.compile("WHERE\\s").matcher(upperStmt);
			int whereIndex = whereMatcher.find() ? whereMatcher.start() : sqlStmt.length();
			String updatePart = sqlStmt.substring(0, whereIndex);
            String whereClause = sqlStmt.substring(whereIndex, sqlStmt.length());
            return new StringBuffer(updatePart)
        		.append(UPDATE_AUDIT_STMT)
        		.append("\n")
        		.append(whereClause).toString();
		} catch (Exception e) {
			// Any failure while splitting is reported as a grammar error that carries the original
			// SQL.
			PosBadSqlGrammarException badQuery = new PosBadSqlGrammarException("Invalid Audit Query Statement");
			badQuery.setSql(sqlStmt);
			throw badQuery;
		}
	}


    /**
 	 * @param sqlStmt
	 * @return String
	 */
	public static String getAuditStatementForInsert(String sqlStmt) { 
            String auditSqlStmt = "";
		try {
			// Splices the audit column list before the first ')', which must close the column
			// list. For example, 'INSERT INTO T (A,B) VALUES (?,?)' becomes 'INSERT INTO T
			// (A,B,CREATED_OBJECT_TYPE,...,LAST_UPDATE_TIMESTAMP) VALUES (?,?)'.
			int closeParenthesisIdx = sqlStmt.indexOf(CLOSE_PARENTHESIS);
            auditSqlStmt = new StringBuffer()
						.append(sqlStmt.substring(0, closeParenthesisIdx))
						.append(INSERT_AUDIT_ATTR_STMT)
						.append(sqlStmt.substring(closeParenthesisIdx , sqlStmt.length())).toString();			
			// Replaces the last ')' and everything after it with eight more placeholders and a new
			// ')', giving 'VALUES (?,?,?,?,?,?,?,?,?,?)'. With no ')' at all the index is -1,
			// substring throws, and the catch below reports it.
			int closeParenthesisIdx2 = auditSqlStmt.lastIndexOf(CLOSE_PARENTHESIS);
            auditSqlStmt = new StringBuffer()
						.append(auditSqlStmt.substring(0, closeParenthesisIdx2))
						.append(INSERT_AUDIT_VALUE_STMT).toString();
            return auditSqlStmt;
		} catch (Exception e) {
			PosBadSqlGrammarException badQuery = new PosBadSqlGrammarException("Invalid Audit Query Statement");
			badQuery.setSql(sqlStmt);
			throw badQuery;
		}
	}

    /**
     * @param sqlStmt
     * @param dmlType 2 for update, 3 for insert
     * @return String
     */
    public static String getAuditStatement(String sqlStmt, int dmlType) {
        String  resultStmt = "";
        // The codes match getDmlType; a delete (4) or any other code throws PosException.
        switch (dmlType) {
            case 2:
                resultStmt = getAuditStatementForUpdate(sqlStmt);
                break;
            case 3:
                resultStmt = getAuditStatementForInsert(sqlStmt);
                break;
            default:
                throw new PosException(new StringBuffer("Invalid DML Type:").append(dmlType).toString());
        }
        return resultStmt;
    }
    
  
    /**
     * Detects the database kind (Oracle, MySQL or SQL Server) from the product name.
     * 
     * @param databaseProductName
     */
    public static void setDatabaseProductName(String databaseProductName) {
        // A null name throws NullPointerException here. MYSQL is tested before the SQL-and-SERVER
        // test because 'MYSQL' also contains 'SQL'. Flags are only ever set to true, so a second
        // call with a different name adds a flag rather than replacing the first.
        PosQueryStringHelper.databaseProductName = databaseProductName.toUpperCase();
        if(PosQueryStringHelper.databaseProductName.indexOf("ORACLE") >= 0) {
            oracleDriver = true;
        } else if(PosQueryStringHelper.databaseProductName.indexOf("MYSQL") >= 0) {
        	mysqlDriver = true;
        } else if(PosQueryStringHelper.databaseProductName.indexOf("SQL") >= 0 &&  
        		PosQueryStringHelper.databaseProductName.indexOf("SERVER") >= 0) {
        	mssqlDriver = true;
        }
    }

    public static boolean isMSSQLDriver() {
        return mssqlDriver;
    }

    public static boolean isOracleDriver() {
        return oracleDriver;
    }

    /**
     * Wraps the query as a subquery when a where clause or an order-by clause is given;
     * otherwise the query is returned unchanged.
     *
     * whereClause := e.g. AAA='1'
     * 
     * @param query
     * @param whereClause
     * @param orderByClause
     * @return
     */
    public static String createQueryStmtWhereOrderByClause(String query, String whereClause, String orderByClause) {
    	StringBuffer sb = new StringBuffer();
    	// A whitespace-only clause counts as absent. For example, query q with where A='1' and
    	// order B gives 'SELECT * FROM ( q ) INNER_QRY_ WHERE A='1' ORDER BY B'.
    	if(whereClause != null && whereClause.trim().length() > 0) { 
    		sb.append(SELECT_HEADER)
    		  .append(query)
    		  .append(SELECT_TAIL)
    		  .append(WHERE)
    		  .append(whereClause);
    		if(orderByClause != null && orderByClause.trim().length() > 0) {         		
    			sb.append(ORDER_BY_CLAUSE).append(orderByClause);
    		}
    	} else { // whereClause is null or empty string
    		if(orderByClause != null && orderByClause.trim().length() > 0) {
    			sb.append(SELECT_HEADER)
    			  .append(query)
    			  .append(SELECT_TAIL)
    			  .append(ORDER_BY_CLAUSE)
    			  .append(orderByClause);
    		} else { // whereClause is null or empty string + orderby is null or empty string
    			return query;
    		}
    	} 
    	return sb.toString();	
    }
  
    /**
     * @param sqlStmt
     * @return int 2 for update, 3 for insert, 4 for delete
     */
    public static int getDmlType(String sqlStmt) {
        if (sqlStmt == null || sqlStmt.length() == 0) {
            throw new IllegalArgumentException(new StringBuffer("Query is invalid : [")
                                                                 .append(sqlStmt).append("]").toString());
        }
        // Compares the first ten characters after trimming and lower-casing, so case and leading
        // whitespace do not matter. A trimmed statement shorter than ten characters makes
        // substring throw StringIndexOutOfBoundsException.
        String helper = sqlStmt.trim().substring(0,10);
        helper = helper.toLowerCase();

        int dmlFlag = -1;
        if (helper.startsWith("update")) {
            dmlFlag = 2;
        } else if (helper.startsWith("insert")) {
            dmlFlag = 3;
        } else if (helper.startsWith("delete")) {
            dmlFlag = 4;
        } else {
            throw new PosDaoException(new StringBuffer("Invalid Query Statement [")
                                       .append(sqlStmt).append("]").toString());
        }
        return dmlFlag;
    }


    /**
     * @param bindingSyntax 
     *              1) :id
     *              2) :id<>99
     * @return
     */
    public static String getBindingName(String bindingSyntax) {
        // StringTokenizer skips empty tokens, so the first token is the text before the first
        // colon and is discarded. The second token is the name plus its tail; for example,
        // 'x=:id<>99' gives 'id<>99'.
        StringTokenizer st = new StringTokenizer(bindingSyntax, ":");
        if (st.hasMoreElements()) st.nextToken();
        if (st.hasMoreElements()) {
            String bindingStr = (String)st.nextToken();

            //if contains another colon outside a quoted literal throw an exception
            if (st.hasMoreElements() && bindingStr.indexOf("'") == -1) {
                throw new PosException(new StringBuffer("[")
                                                                       .append(bindingSyntax).append("]").toString());
            }
            // Records where each delimiter first occurs (-1 when absent) and sorts the positions.
            // The misses come first, and the smallest positive index is the earliest delimiter
            // after position 0.
            char[] chars = DELIMITER_CHARS.toCharArray();
            int[] idx = new int[chars.length];
            for(int i = 0, len = chars.length; i < len ; i++) {
                idx[i] = bindingStr.indexOf(chars[i]);
            }
            Arrays.sort(idx);
            // Entries at -1 or 0 are skipped while some delimiter exists. For 'id<>99' the sorted
            // array ends ...,-1,2,3, so the result is 'id'. With no delimiter every entry is -1
            // and the whole token is returned. If delimiters occur only at position 0, the loop
            // returns nothing and the exception below is thrown.
            for(int i = 0; i < idx.length; i++) {
                if (idx[i] <= 0 && idx[idx.length - 1] != -1) {
                    continue;
                }
        		if(idx[idx.length - 1] != -1) {	// some delimiter occurs in the token
                    return bindingStr.substring(0, idx[i]);
        		}
        		return bindingStr;
            }
        }
        throw new PosException(new StringBuffer("[")
                                                               .append(bindingSyntax).append("]").toString());
    }
    
    /**
     * Returns true when the count of single-quote characters is even, meaning the text does not
     * end inside a quoted literal.
     */
    private static boolean isQuoteBalanced(String sql) {
        StringTokenizer st = new StringTokenizer(sql, "'", true);
        int count = 0;
        while (st.hasMoreTokens()) {
            if (st.nextToken().equals("'")) count++;
        }
        if (count%2 == 0) {
            return true;    
        } else {
            return false;
        }       
    }

    /**
     * Replaces named parameters (:name) outside quoted literals with '?'
     * and stores the statement and the parameter names in the definition.
     *  
     * @param queryDef
     * @param queryStmt
     * @return
     */
    public static PosQueryDefinition createQueryDefinition(PosQueryDefinition queryDef, String queryStmt) {
        // The head, the text before the first colon, is copied unchanged; its quote parity decides
        // whether the next colon lies inside a literal.
        StringTokenizer st = new StringTokenizer(queryStmt, ":");
        StringBuffer sb = new StringBuffer(queryStmt.length());
        String head = (String)st.nextElement();
        sb.append(head);

        boolean isQuoteBalanced = isQuoteBalanced(head);

        char[] chars = DELIMITER_CHARS.toCharArray();
        int[] idx = new int[chars.length];
        List namedParameter = new ArrayList();
        while (st.hasMoreElements()) {
            String tempToken = (String)st.nextElement();
            if (isQuoteBalanced) {
                // Uses the same delimiter search as getBindingName. A largest index of 0 means the
                // only delimiters sit at the token start, so the colon is not a parameter and is
                // copied back as text, and the loop below then appends nothing.
                for(int i = 0, len = chars.length; i < len ; i++) {
                    idx[i] = tempToken.indexOf(chars[i]);
                }
                Arrays.sort(idx);
                if (idx[idx.length - 1] == 0) {
                    sb.append(":").append(tempToken);
                }
                // Otherwise the name up to the earliest positive delimiter is recorded and
                // replaced by '?', keeping the rest of the token. A token with no delimiter
                // becomes '?' and is recorded whole.
                for(int i = 0; i < idx.length; i++) {
                    if (idx[i] <= 0 && idx[idx.length - 1] != -1) {
                        continue;
                    }
                    sb.append("?");
                    if (idx[idx.length - 1] != -1) {
                        sb.append(tempToken.substring(idx[i]));
                        namedParameter.add(tempToken.substring(0, idx[i]));
                    } else {
                        namedParameter.add(tempToken);
                    }
                    break;
                }
                // The quote parity of this token alone decides whether the following colon is
                // inside a literal.
                isQuoteBalanced = isQuoteBalanced(tempToken);
            } else {
                // Inside a literal the colon is restored, and a token with an odd quote count
                // closes the literal. For example, 'WHERE A=:a AND B=':x' AND C=:c' becomes 'WHERE
                // A=? AND B=':x' AND C=?' with names [a, c].
                sb.append(":").append(tempToken);
                if (tempToken.indexOf("'") >= 0) {
                    isQuoteBalanced = !isQuoteBalanced(tempToken);
                }
            }
        }

        // The list holds names in order of appearance, one per '?', with repeats kept.
        queryDef.setQueryStatement(sb.toString());
        queryDef.setNamedParameter(namedParameter);
        return queryDef;
    }
    
    /**
     * @param orderByClause
     * @param orderBy
     * @return
     */
    public static String makeOrderByClause(String orderByClause, String orderBy) {
        // A blank extra clause leaves the base as it is, and a blank base yields the extra clause
        // alone. Otherwise the two are joined, so ('A', 'B DESC') gives 'A, B DESC'.
        if (orderBy == null || orderBy.trim().length() == 0) {
            return orderByClause;                       
        }
        if (orderByClause == null || orderByClause.trim().length() == 0) {
            return orderBy;
        }
        return new StringBuffer(orderByClause).append(", ").append(orderBy).toString(); 
    }

}
