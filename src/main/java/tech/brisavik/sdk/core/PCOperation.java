/*
 * Holds one operation's identifiers, its description with its render type, its extended-check
 * flag, its app extra and its transactions. The constructor and fields are package-private, so
 * only code in this package can create instances or set values. Outside callers get getters only,
 * and getTransactions returns the list field itself.
 */
package tech.brisavik.sdk.core;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCRenderType;

/**
 * Represents one operation together with its transactions.
 */
public class PCOperation {

	PCOperation() {
	}

	String systemId;
	String userId;
	String operationId;
	boolean extendedCheck;
	String description;
	PCRenderType descriptionRenderType;
	List<PCTransaction> transactions;

	public String getAppExtra() {
		return appExtra;
	}

	String appExtra;

	@Override
	public String toString() {
		// transactions must be non-null before toString runs, since its size is printed.
		return "PCOperation { id = " + operationId + "; number of transactions = " + transactions.size() + " }";
	}

	public String getDescription() {
		return description;
	}

	public PCRenderType getDescriptionRenderType() {
		return descriptionRenderType;
	}

	public String getOperationId() {
		return operationId;
	}

	public String getSystemId() {
		return systemId;
	}

	public List<PCTransaction> getTransactions() {
		return transactions;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExtendedCheck() {
		return extendedCheck;
	}
}
