/*
 * Delegates to Spring's DataSourceTransactionManager, which is built in the constructor and given
 * a data source either by a constructor or by the setter. startTransaction asks Spring for a
 * transaction using the current PosTransactionDefinition, which is a default instance unless
 * replaced, and stores the returned status in a ThreadLocal. commit and rollback read that status
 * back, and clearTransactionStatus empties it. On a given thread, the expected order is start,
 * then commit or rollback, then clear.
 */
package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Glue level transactional operation이 함께 참여하는 모든
 * Application Level with SQL operation을 하나의 transaction
 * 으로 관리한다.
 * 
 * Spring의 {@link org.springframework.jdbc.datasource.DataSourceTransactionManager}
 * 를 통해 구현되었으며 Application level에서의 transaction관리를 delagation받아 처리한다.
 * Thread Safe를 위해 {@link ThreadLocal}를 이용하고 있기 때문에 application level 에서
 * transaction을 start한 thread (user or service request) 내에서 commit or rollback이
 * 수행되어야 한다.  즉, transaction이 시작된 thread 밖에서의 transaction 조작은 의미가
 * 없다고 할 수 있다.
 */
public class PosDataSourceTransactionManager implements PosTransactionManager{
	protected PosLog log = PosLogFactory.getLogger(getClass());

	private DataSourceTransactionManager dataSourceTransactionManager;
    
	private PosTransactionDefinition transactionDefinition;
    
    /**
     * Each thread sees only the status it stored itself, so one shared manager instance can serve
     * many threads at once.
     */
    private ThreadLocal transactionStatusHolder = new ThreadLocal();
    
    public PosDataSourceTransactionManager() {
        this.dataSourceTransactionManager = new DataSourceTransactionManager();
        this.transactionDefinition = new PosDefaultTransactionDefinition();
    }

    public PosDataSourceTransactionManager(DataSource datasource) {
        // this() runs first so that the Spring manager exists before the data source is set on it.
        this();
        this.dataSourceTransactionManager.setDataSource(datasource);
    }

    public void setDataSource(DataSource datasource) {
        this.dataSourceTransactionManager.setDataSource(datasource);
    }

    public void setTransactionDefinition(PosTransactionDefinition transactionDefinition) {
    	// The new definition applies only to transactions started afterwards; a null argument is
    	// stored and then fails with NullPointerException at the log call.
    	this.transactionDefinition = transactionDefinition;
        this.log.logInfo("[" + transactionDefinition.getName() +
				"] transaction is re-configured -> " + 
				transactionDefinition.toString());
    }

    public void startTransaction() throws PosException {
        // A second call on a thread that still holds a status only logs and returns, keeping the
        // earlier transaction. Because commit and rollback leave the status in place,
        // clearTransactionStatus must be called before the same thread can start a new
        // transaction.
        if (getTransactionStatus() != null) {
            this.log.logFatal("------------------------------------------");
            this.log.logFatal("Already transaction was started!!");
            this.log.logFatal("Do not invoke 'startTransaction' twice!!");
            this.log.logFatal("------------------------------------------");
            return;
        }
        
        // Spring opens or joins a transaction according to the propagation, isolation, timeout and
        // read-only settings of the current definition.
        TransactionStatus transaction = this.dataSourceTransactionManager.getTransaction(transactionDefinition);
        this.transactionStatusHolder.set(transaction);
        this.log.logInfo("Glue: Transaction Start");
    }

    public boolean commit() throws PosException {
    	try {
            TransactionStatus transactionStatus = getTransactionStatus();
            if (transactionStatus == null) {
                this.log.logWarn("Glue: Transaction Status is empty. Commit operation is aborted");
                // When this thread holds no status, nothing is committed and false is returned
                // instead of an exception.
                return false;
            }
            this.dataSourceTransactionManager.commit(transactionStatus);
            
            this.log.logInfo("Glue: Commit Complete");
            return true;
        } catch (TransactionException e) {
            // Spring's TransactionException is wrapped so that callers see only PosException.
            throw new PosException(e.getMessage(), e);
        }
    }

    public boolean rollback() throws PosException {
    	try {
            TransactionStatus transactionStatus = getTransactionStatus();
            if (transactionStatus == null) {
                this.log.logWarn("Glue: Transaction Status is empty. Rollback operation is aborted");
                return false;
            }
            this.dataSourceTransactionManager.rollback(transactionStatus);
            
            this.log.logInfo("Glue: Rollback Complete");
            return true;
        } catch (TransactionException e) {
            throw new PosException(e.getMessage(), e);
        }
    }

    /**
     * 특정의 TransactionDefinition을 생성할 때 이 method를 Override 한다.
     * 
     * @param isolationLevel
     * @param readOnly
     * @return TransactionDefinition the specific transaction definition
     */
    protected TransactionDefinition getDefinition(int isolationLevel, boolean readOnly) {
        // Builds a separate Spring definition, independent of the transactionDefinition field,
        // with propagation value 0, a timeout of 5000 seconds, and the isolation and read-only
        // values passed in.
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(0);

        definition.setTimeout(5000);
        definition.setReadOnly(readOnly);
        definition.setIsolationLevel(isolationLevel);
        definition.setName("glue-transaction-definition");
        
        this.log.logInfo("glue-transaction-definition is created: " + definition.toString());
        return definition;
    }

    /**
     * 매우 특별한 상황이 아닌 한 하위 클래스에서 Override하지 않는다.
     * 
     * @return DataSourceTransactionManager
     */
    protected DataSourceTransactionManager getDataSourceTransactionManager() {
        return this.dataSourceTransactionManager;
    }

    protected TransactionStatus getTransactionStatus() {
        return (TransactionStatus)this.transactionStatusHolder.get();
    }

    public void clearTransactionStatus() {
        // This removes only this thread's reference; nothing is committed or rolled back here.
        this.transactionStatusHolder.set(null);
        this.log.logInfo("Glue: Transaction Status is Cleared");
    }
    

}
