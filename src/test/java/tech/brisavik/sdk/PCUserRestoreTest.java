package tech.brisavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUserBackupData;
import tech.brisavik.sdk.core.PCUserRestore;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCUserBackupCallback;

@RunWith(RobolectricTestRunner.class)
public class PCUserRestoreTest extends SigningServerJobs {

    private static Object restored(PCUserBackupData backup, String password) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        PCUserRestore.restoreBackup(backup, password, new PCRestoreCallback() {
            public void success(PCUser user) { result.set(user); }
            public void error(PCError error, PCNetError netError) { result.set(error != null ? error : netError); }
        });
        return await(result);
    }

    @Test
    public void backUpAndRestoreWithTheRightPasswordOnly() throws Exception {
        // remote update (flag bit 7) and the codeword method
        PCUser user = stored(issued("bank", "u1").put("key_flags", 128).put("ext_auth_available_methods",
            new JSONArray().put("codeword")), true);
        AtomicReference<Object> created = new AtomicReference<>();
        PCUserRestore.createBackupData(user, "backup1", new PCUserBackupCallback() {
            public void success(PCUserBackupData backupData) { created.set(backupData); }
            public void error(PCError error, PCNetError netError) { created.set(error + " " + netError); }
        });
        PCUserBackupData backup = PCUserBackupData.fromJson(((PCUserBackupData) await(created)).toJson());

        assertEquals(291, ((PCNetError) restored(backup, "backup2")).getServerCode()); // the server refuses the codeword
        PCUser restoredUser = (PCUser) restored(backup, "backup1");
        assertEquals("u1", restoredUser.getUserId());
        assertTrue(restoredUser.isActivated());
        // the server takes requests authorised by the restored key
        AtomicReference<Object> registered = new AtomicReference<>();
        PCUsersManager.register(restoredUser, null, new PCNetCallback() {
            public void success() { registered.set("ok"); }
            public void error(PCNetError netError) { registered.set(netError); }
        });
        assertEquals("ok", await(registered));
    }
}
