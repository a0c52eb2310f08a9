/*
 * Fills an AdditionalData object from the ServerRequest in scope, the merchant's terminal id and
 * the stored version, formats it into bytes and sends those bytes to the terminal with an expiry
 * date. createAndSendAdditionalData is the entry point: it first calls createAdditionalData and
 * then sends the formatted result. The two property flags decide what gets filled in. With
 * uniqueP37 enabled a POS reference is mandatory; with it disabled a 12-digit retrieval reference
 * number is built from a counter stored in the DataStore. With multi-merchant enabled the merchant
 * id is copied into the data. Data-access failures on the request or the counter abort the call,
 * while failures on the version or the terminal id are only logged.
 */
package com.obvoza.pospay.client.telium.additionaldata;

import com.obvoza.pospay.client.commons.additionaldata.AdditionalDataVersion;
import com.obvoza.pospay.client.core.utils.IConfigHelper;
import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.Merchant;
import com.obvoza.pospay.client.data.model.RefNumberData;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.request.AddAdditionalDataRequest;
import com.obvoza.pospay.client.telium.terminal.MyntTerminal;

import java.nio.BufferOverflowException;

import no.pospay.common.additionaldata.AdditionalData;
import no.pospay.common.additionaldata.AdditionalDataFormatHandler;
import no.pospay.common.additionaldata.exceptions.AdditionalDataException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 
 * Need a database, terminal and the AdditionalData formatter.
 * 
 */
@Component
public class AddAdditionalDataHandler {

    private final static Logger LOG = LoggerFactory.getLogger(AddAdditionalDataHandler.class);

    @Autowired
    EventDispatcher eventDispatcher;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private MyntTerminal terminal;

    @Autowired
    private AdditionalDataFormatHandler additionalDataFormatter;

    @Autowired
    protected IConfigHelper configHelper;

    @Autowired
    private AdditionalDataVersion additionalDataVersion;
    
    /**
     * When true, a POS reference must be present and no local retrieval reference number is
     * generated.
     */
    @Value("${uniqueP37.enabled}")
    private boolean uniqueP37Enabled;

    /**
     * Only when true is the caller's multiMerchantId copied into the data.
     */
    @Value("${multiMerchantEnabled}")
    private boolean isMultiMerchantEnabled;

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public void setTerminal(MyntTerminal terminal) {
        this.terminal = terminal;
    }

    public void setAdditionalDataFormatter(AdditionalDataFormatHandler additionalDataFormatter) {
        this.additionalDataFormatter = additionalDataFormatter;
    }

    public void setAdditionalDataVersion(AdditionalDataVersion additionalDataVersion) {
        this.additionalDataVersion = additionalDataVersion;
    }

    public void createAndSendAdditionalData(int multiMerchantId, AdditionalData additionalData, String expireDate)
            throws AdditionalDataException {
        if (additionalData == null) {
            // A null argument is replaced by an empty object of the supported version, so the
            // caller's object is otherwise filled in place and not copied.
            additionalData = new AdditionalData(additionalDataVersion.getSupportedVersion());
        }
        additionalData = createAdditionalData(multiMerchantId, additionalData);
        LOG.debug("Populating a new AdditionalData object: " + additionalData.toString());
        byte[] p48 = additionalDataFormatter.format(additionalData);

        try {
            // Formatting happens before this call, so formatter errors are thrown before anything
            // is sent.
            terminal.sendRequest(new AddAdditionalDataRequest(p48, expireDate));

        } catch (BufferOverflowException e) {
            // A BufferOverflowException during sending is reported through the dispatcher with
            // 1561 and then rethrown as AdditionalDataException, so the caller still sees the
            // failure.
            eventDispatcher.fireEvent(1561, "TOO MUCH DATA, TRY WITH FEWER ITEMS");
            throw new AdditionalDataException("BufferOverflowException", e);
        }
    }
    
    private AdditionalData createAdditionalData(int multiMerchantId, AdditionalData additionalData) throws AdditionalDataException {
        AdditionalData data = additionalData;
        
        ServerRequest request;
        try {
            // If the request in scope cannot be read, the call stops with AdditionalDataException
            // before any field is set.
            request = dataStore.getTransactionInScope("myntsdi").getRequest();
        } catch (DataAccessException e) {
            throw new AdditionalDataException("Failed getting ServerRequest", e);
        }

        // Null and empty POS references are treated alike; this check only runs when uniqueP37 is
        // enabled.
        if(uniqueP37Enabled && (request.getPosReference() == null || request.getPosReference().isEmpty())) {
            throw new AdditionalDataException("PosReference is empty.");
        }

        if (isMultiMerchantEnabled) {
            data.setMerchantId(multiMerchantId);
            LOG.debug("Merchant ID: " + multiMerchantId);
        }
              
        // If the merchant cannot be read, getTerminalId gives 0 and that value is stored.
        data.setTerminalId(getTerminalId());
        
        // A null or empty cashier reference leaves the operator id unset instead of clearing it.
        if (request.getCashierRef() != null && !request.getCashierRef().isEmpty()) {
            data.setOperatorId(request.getCashierRef());
        }

        data.setShiftId(request.getShiftNum());
        data.setTerminalRef(request.getPosReference());
        // Amount type 2 fills the tip and type 3 fills the VAT, both read from the same amounts
        // list.
        data.setTipAmount(request.getAmountByType(request.getAmounts(), 2));
        data.setVat(request.getAmountByType(request.getAmounts(), 3));
        setCashbackAmount(data, request);
        data.setCardToken(request.getCardToken());

        if (request.getLoyaltyPan() != null) {
            data.setBonusCardPan(request.getLoyaltyPan());
            data.setCardTypeCode("40");
        }

        if (request.getSplitPayment()) {
            LOG.debug("This is a split payment transaction");
            data.setSplitPayment(true);
            LOG.debug("split paytment flag added to additionalData");
        }
      
      //get version from datastorage
        try {
			// A failure here is only logged, and the data is sent without a terminal version; the
			// attribute is read a second time for the debug line.
			data.setTerminalVersion(dataStore.getAttribute("version").getValue());
			 LOG.debug("Version: " + dataStore.getAttribute("version").getValue()); 
			
		} catch (DataAccessException e) {
			LOG.error("Failed to get version from dataStore.", e);
		} 
      
      
        if (request.getArn() != null && !request.getArn().trim().equals("")) {
        	try {
				// Null or blank ARNs are skipped, while any non-numeric value aborts the whole
				// call with AdditionalDataException.
				data.setAuthorizationReferenceNumber(new Long(request.getArn()));
			} catch (NumberFormatException e) {
				throw new AdditionalDataException("Invalid ARN!");
			}
        }

        // The flag is only written when it is true, so a false request leaves whatever the data
        // already holds.
        if (request.getRecurring()) {
            data.setInitialRecurring(request.getRecurring());
        }

        //If unique P37 is not enabled, generate and set retrieval reference number
        if(!uniqueP37Enabled) {
        	String retrievalReferenceNumber = getNextTransactionRetrRefNo(request);
        	LOG.debug("uniqueP37.enabled=false, set retrievalReferenceNumber " + retrievalReferenceNumber);
        	RefNumberData refnodata = new RefNumberData();
        	// The last four digits are the counter; the terminal id digits before them are left out.
        	refnodata.setRefNumber(Integer.parseInt(retrievalReferenceNumber.substring(8)));
        	try {
        		// The parsed counter is saved once more after getNextTransactionRetrRefNo has
        		// already saved it; a failure here is only logged and the generated number is
        		// still used.
        		dataStore.save(refnodata);
			}
			catch (DataAccessException e) {
				LOG.warn("Failed to save retrieval reference number");
			}
            data.setRetrievalReferenceNumber(retrievalReferenceNumber);
        }
        
        // Deposits with a gambling amount are marked as gambling transactions
        if (request.getServiceName().equalsIgnoreCase("Deposit")
    			&& request.getAmountByType(request.getAmounts(), 7) > 0) {
    		data.setGamblingTransaction(true);
    	}
        
        setOverrideTransactionType(data, request);
        return data;
    }

    /**
     * We make the assumption that the OverrideTransactionType is not yet set.
     */
    private void setOverrideTransactionType(AdditionalData data, ServerRequest request) {
        // Only these four exact service names set an override; any other name leaves the field
        // untouched, and the last three also copy the UPC.
        if (request.getServiceName().equals("Deposit")) {
            data.setOverrideTransactionType(AdditionalData.OverrideTransactionType.DEPOSIT);
        } else if (request.getServiceName().equals("Activation")) {
            data.setOverrideTransactionType(AdditionalData.OverrideTransactionType.ACTIVATION);
            data.setUniversalProductCode(request.getUpc());
        } else if (request.getServiceName().equals("Verification")) {
            data.setOverrideTransactionType(AdditionalData.OverrideTransactionType.VERIFICATION);
            data.setUniversalProductCode(request.getUpc());
        } else if (request.getServiceName().equals("VoidActivation")) {
            data.setOverrideTransactionType(AdditionalData.OverrideTransactionType.VOID_ACTIVATION);
            data.setUniversalProductCode(request.getUpc());
        }
    }
    
    /**
     * cashback Amount
     * Set cashback amount in AdditionalData unless it is a purchase with cashback
     * transaction
     */

    private void setCashbackAmount(AdditionalData data, ServerRequest request) {
        // The match is exact and case-sensitive, so any other service name, including a variant in
        // different case, gets the amount of type 1.
        if (!request.getServiceName().equals("PurchaseWithCashBack")) {
            data.setCashBackAmount(request.getAmountByType(request.getAmounts(), 1));
        }
    }

    /**
     * Get next transaction unique retrieval reference number.
     * @return Next retrieval reference number.
     */
    private String getNextTransactionRetrRefNo(ServerRequest request) throws AdditionalDataException {
        String result = null;
        try {
            
            RefNumberData refNumber = dataStore.getRefNumber();
            if (refNumber == null) {
                LOG.info("getNextTransactionRetrRefNo. RefNumber not found in database, creating a new");
                refNumber = new RefNumberData();
            }
      
            int ref = refNumber.getRefNumber();
            // Increase counter unless its too big
            if (++ref > 9999) {
                ref = 0;
            }
            refNumber.setRefNumber(ref);
            // The counter is persisted before the string is built, so it has already advanced even
            // if a later step fails.
            dataStore.save(refNumber);

            // Pad serial number to four digits
            String serialNumberStr = String.valueOf(ref);
            serialNumberStr = StringUtils.leftPad(serialNumberStr, 4, '0');
            // Get terminal id
            String terminalIdStr = String.valueOf(getTerminalId());
            // Take last eight digits
            if (terminalIdStr.length() > 8) {
                terminalIdStr = terminalIdStr.substring(terminalIdStr.length() - 8, terminalIdStr.length());
            }
            terminalIdStr = StringUtils.leftPad(terminalIdStr, 8, '0');
            // For example, terminal id 123 and stored counter 41 give "00000123" + "0042" =
            // "000001230042"; terminal id 1234567890 is cut to its last eight digits, "34567890".
            result = terminalIdStr + serialNumberStr;
        } catch (DataAccessException e) {
            LOG.error("Could not generate retrieval reference number", e);
            // Only DataAccessException is wrapped here; any other failure passes straight through
            // to the caller.
            throw new AdditionalDataException("Could not generate retrieval reference number", e);
        }
        return result;
    }
    
    private int getTerminalId() {
        int terminalId = 0;
        try {
            Merchant merchant = dataStore.getMerchant();
            terminalId = merchant.getTerminalId();
        } catch (DataAccessException e) {
            // A data-access failure leaves the terminal id at 0, which the reference number then
            // pads to "00000000".
            LOG.warn("Error getting merchant", e);
        }
        return terminalId;
    }

}
