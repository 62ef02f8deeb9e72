/*
 * Tests the SDK's persistent account store. reopen() resets the _StorageManager singleton and
 * drops every open key handle, as a restart does, so each check after it reads only what was
 * written. One test stores, renames and deletes an account along with its key pair and protection
 * item. The other checks that wrong passwords are refused and that their count is persisted, then
 * cleared by the right password.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.single;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Before
    public void start() {
        // The Production root opens no warning screen, so start returns as soon as the SDK is
        // ready.
        SdkRunning.start();
    }

    @After
    public void stop() {
        SdkRunning.stop();
    }

    /** As after a restart: the store is opened again and no key is open. */
    private static void reopen() {
        _StorageManager.reset();
        KeyHandles.clearHandles();
    }

    @Test
    public void accountIsLoadedBackRenamedAndDeleted() {
        DSSUser user = SdkRunning.account("k1", "https://dss.example/");
        _StorageManager store = _StorageManager.getInstance();
        assertEquals(0, store.storeRecord(user, "Work", "secret", false).getType());
        // A name already stored is refused with type 7, even for a different account and password.
        assertEquals("the name is taken", 7, store.storeRecord(SdkRunning.account("k2", null), "Work", "other", false).getType());
        assertTrue(store.addKeyPair(new KeyInfo(user.dssUserId, null, 80, "container-1")));
        // The protection item is keyed by the account's name, which is why the rename below moves
        // it from Work to Home.
        assertTrue(store.replaceProtectionItem(new ProtectionItem("Work", new byte[]{1, 2, 3}, 6)));

        reopen();
        DSSUser loaded = single(DSSUsersManager.listStorage());
        assertEquals("Work", loaded.getName());
        assertEquals("k1", loaded.getMyDSSKeyID());
        assertEquals(DSSDevice.DSSDeviceStatus.Active, loaded.getStatus());
        // After a reopen no key is open, so the account cannot sign until the password is given.
        assertFalse(loaded.isReadyToSign());
        assertEquals("the stored keys open with the password", 0, DSSUsersManagerNonQual.submitPassword(loaded, "secret").getType());
        assertEquals("container-1", single(_StorageManager.getInstance().findKeyPairs(loaded.dssUserId)).getContainerName());

        // Type 0 means the rename succeeded.
        assertEquals(0, DSSUsersManager.rename(loaded, "Home").getType());
        reopen();
        assertEquals("Home", single(DSSUsersManager.listStorage()).getName());
        assertNotNull(_StorageManager.getInstance().findProtectionItem("Home"));
        assertNull(_StorageManager.getInstance().findProtectionItem("Work"));

        // Deleting removes the protection item under the account's current name as well.
        assertTrue(DSSUsersManager.delete(loaded));
        reopen();
        assertTrue(DSSUsersManager.listStorage().isEmpty());
        assertNull(_StorageManager.getInstance().findProtectionItem("Home"));
    }

    @Test
    public void wrongPasswordIsRefusedAndCountsTowardTheLockOut() {
        assertEquals(0, _StorageManager.getInstance().storeRecord(SdkRunning.account("k1", "https://dss.example/"), "Work", "secret", false).getType());
        reopen();
        __ui_viewmodels_DSSCommonViewModel credentials = new __ui_viewmodels_DSSCommonViewModel();
        credentials.user = single(DSSUsersManager.listStorage());
        // Each wrong guess gives type 5 and adds one to the attempt count, which reaches 2 after
        // two guesses.
        assertEquals(5, credentials.provideCredentials("guess").getType());
        assertEquals(5, credentials.provideCredentials("guess").getType());
        assertEquals(2, credentials.getWrongNumberOfAttempts());
        assertFalse(credentials.user.isReadyToSign());

        reopen();
        DSSUser again = single(DSSUsersManager.listStorage());
        // The first Integer.BYTES (4) bytes of wrongAttemptsCount decode to the stored count.
        assertEquals("the count survives a restart", 2, ByteUtils.bytesToInt(Base64Utils.copyPrefix(again.wrongAttemptsCount, Integer.BYTES)));
        credentials.user = again;
        // The right password resets the stored count to 0, as the check after the next reopen
        // shows.
        assertEquals(0, credentials.provideCredentials("secret").getType());
        reopen();
        assertEquals(0, ByteUtils.bytesToInt(Base64Utils.copyPrefix(single(DSSUsersManager.listStorage()).wrongAttemptsCount, Integer.BYTES)));
    }
}

