package com.zentalin.glue.transaction;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.Serializable;

import org.springframework.core.Constants;

/**
 * Default Transaction Definition
 * 
 * 본 Class 를 Transaction Definition 정보 실린 반송객체(DTO) 로 별도 관리 하며 이 Object
 * 를 각각의 {@link PosTransactionManager} 에 전달하여 transaction management 를 지원토록 한다.
 */
public class PosDefaultTransactionDefinition implements PosTransactionDefinition, Serializable {

    public static final String TIMEOUT_PREFIX = "timeout_";

    public static final String READ_ONLY_MARKER = "readOnly";


    /**
     * Allowed isolation and propagation names and values come from the constants declared on
     * PosTransactionDefinition.
     */
    private static final Constants constants = new Constants(PosTransactionDefinition.class);

    protected PosLog log = PosLogFactory.getLogger(getClass());
    
    private int isolationLevel = -1;

    private int propagationBehavior = 0;

    /**
     * -1 is the only negative timeout accepted and is left out of the description.
     */
    private int timeout = -1;

    private boolean readOnly = false;
    
    private String name = "glue-transaction-definition";

    
    public PosDefaultTransactionDefinition() {
        log.logInfo("glue-transaction-definition is created: " + toString());
    }
    
    /**
     * prototype pattern을 이용하여 instance를 생성할 때 이 생성자를 이용한다. 
     * 
     * @param otherDefinition 기존의 transaction definition
     */
    public PosDefaultTransactionDefinition (PosTransactionDefinition otherDefinition){
        // Values are copied without the setter checks, and no creation log is written as in the
        // default constructor.
        this.isolationLevel = otherDefinition.getIsolationLevel();
        this.propagationBehavior = otherDefinition.getPropagationBehavior();
        this.timeout = otherDefinition.getTimeout();
        this.readOnly = otherDefinition.isReadOnly();
        this.name = otherDefinition.getName();
    }

    /**
     * isolation을 level 이름으로 지정할 때 이 method를 이용한다. 
     * 
     * @param constantName isolation level name
     */
    public void setIsolationLevelName(String constantName) {
        // Names must start with ISOLATION; a name that passes the prefix test but is not declared
        // still fails in Constants.asNumber.
        if (constantName != null && constantName.startsWith("ISOLATION")) {
            setIsolationLevel(constants.asNumber(constantName).intValue());
        } else {
            throw new IllegalArgumentException("Only isolation constants allowed");
        }
    }

    /**
     * isolation을 level 상수 값으로 지정할 때 이 method를 이용한다.
     * 
     * @param isolationLevel the isolation level to use
     * @throws IllegalArgumentException 잘못된 상수가 들어온 경우.               
     */
    public void setIsolationLevel(int isolationLevel) {
        // Any number not declared under the ISOLATION prefix is rejected before the field changes.
        if (!constants.getValues("ISOLATION").contains(new Integer(isolationLevel))) {
            throw new IllegalArgumentException("Only values of isolation constants allowed");
        }
        this.isolationLevel = isolationLevel;
    }

    public int getIsolationLevel() {
        return this.isolationLevel;
    }

    /**
     * Transaction Propagation을 level 이름으로 지정할 때 이 method를 이용한다. 
     * 
     * @param constantName Transaction Propagation level name
     */
    public void setPropagationBehaviorName(String constantName) {
        // Same rule as for isolation names, with the PROPAGATION prefix.
        if (constantName != null && constantName.startsWith("PROPAGATION")) {
            setPropagationBehavior(constants.asNumber(constantName).intValue());
        } else {
            throw new IllegalArgumentException("Only propagation constants allowed");
        }
    }

    public void setPropagationBehavior(int propagationBehavior) {
        if (!constants.getValues("PROPAGATION").contains(new Integer(propagationBehavior))) {
            throw new IllegalArgumentException("Only values of propagation constants allowed");
        }
        this.propagationBehavior = propagationBehavior;
    }

    public int getPropagationBehavior() {
        return this.propagationBehavior;
    }

    public void setTimeout(int timeout) {
        // Zero and positive values pass unchanged.
        if (timeout < -1) {
            throw new IllegalArgumentException("Timeout must be a positive integer or TIMEOUT_DEFAULT");
        }
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }
    
    public void setName(String name){
    	this.name = name;
    }
    
    public String getName(){
    	return this.name;
    }

    public boolean equals(Object other) {
    	// Equality compares descriptions, so the name is ignored and two definitions differing
    	// only in name are equal.
    	if(other instanceof PosTransactionDefinition){
    		if(this.toString().equals(other.toString())){
    			return true;
    		}
    	}
    	return false;
    }

    public int hashCode() {
    	return this.toString().hashCode();
    }
    
    /**
     * Return an identifying description for this definition.
     * <p>The format of the description is
     * <code>PROPAGATION_&lt;NAME>,ISOLATION_&lt;NAME>,timeout_&lt;seconds>,readOnly</code>.
     * The timeout and readOnly parts are only attached if they differ from the defaults.
     */
    public String toString() {
        return getDefinitionDescription().toString();
    }
    
    /**
     * Return this definition's attributes as description,
     * including propagation behavior and isolation level.
     */
    protected final StringBuffer getDefinitionDescription() {
        // Example: with timeout 30 and readOnly true the text ends in ",timeout_30,readOnly"; with
        // timeout -1 and readOnly false only the propagation and isolation codes appear.
        StringBuffer result = new StringBuffer();
        result.append(constants.toCode(new Integer(this.propagationBehavior), "PROPAGATION"));
        result.append(',');
        result.append(constants.toCode(new Integer(this.isolationLevel), "ISOLATION"));
        if (this.timeout != -1) {
            result.append(',');
            result.append(PosDefaultTransactionDefinition.TIMEOUT_PREFIX + this.timeout);
        }
        if (this.readOnly) {
            result.append(',');
            result.append(PosDefaultTransactionDefinition.READ_ONLY_MARKER);
        }
        return result;
    }

}
