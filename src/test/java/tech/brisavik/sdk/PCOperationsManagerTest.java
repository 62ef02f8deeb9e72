package tech.brisavik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.brisavik.sdk.core.PCConfirmationResult;
import tech.brisavik.sdk.core.PCDeclinationResult;
import tech.brisavik.sdk.core.PCOperation;
import tech.brisavik.sdk.core.PCOperationsManager;
import tech.brisavik.sdk.core.PCTransaction;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRenderType;

@RunWith(RobolectricTestRunner.class)
public class PCOperationsManagerTest extends SigningServerJobs {

    @Test
    public void listGetAndProcessAnOperation() throws Exception {
        PCUser user = stored(issued("bank", "u1"), true);
        String operationId = server.addOperation("bank", "u1", "Pay 1", "Pay 2", "Pay 3");

        AtomicReference<Object> list = new AtomicReference<>();
        PCOperationsManager.getOperationList(user, new PCListOperationsCallback() {
            public void success(String[] operations) { list.set(operations); }
            public void error(PCNetError netError) { list.set(netError); }
        });
        assertArrayEquals(new String[]{operationId}, (String[]) await(list));

        AtomicReference<Object> got = new AtomicReference<>();
        PCOperationsManager.getOperation(user, operationId, new PCGetOperationCallback() {
            public void success(PCOperation operation) { got.set(operation); }
            public void error(PCNetError netError) { got.set(netError); }
        });
        PCOperation operation = (PCOperation) await(got);
        assertEquals(operationId, operation.getOperationId());
        List<PCTransaction> transactions = new ArrayList<>(operation.getTransactions());
        assertEquals("Pay 3", transactions.get(2).getTransactionText());

        AtomicReference<Object> processed = new AtomicReference<>();
        PCOperationsManager.processOperation(user, operation, transactions.subList(0, 2), transactions.subList(2, 3),
            new PCProcessOperationCallback() {
                public void result(PCOperation op, List<PCConfirmationResult> confirmations, List<PCDeclinationResult> declinations) {
                    List<PCAbstractError> errors = new ArrayList<>();
                    confirmations.forEach(r -> errors.add(r.getError()));
                    declinations.forEach(r -> errors.add(r.getError()));
                    processed.set(errors);
                }
                public void error(PCAbstractError error) { processed.set(error); }
            });
        assertEquals(Arrays.asList(null, null, null), await(processed));
        assertEquals("confirmed", server.state(transactions.get(0).getTransactionId()));
        assertEquals("confirmed", server.state(transactions.get(1).getTransactionId()));
        assertEquals("declined", server.state(transactions.get(2).getTransactionId()));
        assertEquals(0, operation.getTransactions().size());
    }

    @Test
    public void importOperationKeepsTransactionsWithData() {
        PCOperation operation = PCOperationsManager.importOperation("{\"answer\":{\"operation_data\":{\"app_extra\":\"x\","
            + "\"description\":{\"text\":\"**Two payments**\",\"text_render_type\":\"markdown\"},\"transactions\":["
            + "{\"transaction_id\":\"t1\",\"snippet\":{\"text\":\"100 RUB\"},\"transaction_data\":{\"text\":\"Pay 100 RUB\"}},"
            + "{\"transaction_id\":\"t2\"},{\"transaction_id\":\"t3\",\"transaction_data\":{}}]}}}");
        assertEquals(PCRenderType.markdown, operation.getDescriptionRenderType());
        assertEquals("x", operation.getAppExtra());
        assertEquals(1, operation.getTransactions().size());
        PCTransaction transaction = operation.getTransactions().get(0);
        assertEquals("t1", transaction.getTransactionId());
        assertEquals(PCRenderType.raw, transaction.getSnippetRenderType());
        assertEquals(PCTransaction.TransactionDataType.Text, transaction.getDataType());
        assertNull(PCOperationsManager.importOperation("{\"answer\":{\"operation_data\":{\"transactions\":[{\"transaction_id\":\"t2\"}]}}}"));
    }
}
