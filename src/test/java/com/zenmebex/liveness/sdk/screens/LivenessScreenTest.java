/*
 * Checks two SDK preconditions. Starting the capture screen without a licence must throw
 * LicenseException carrying the no-licence message. Every OzAction's rules must load from the
 * packaged archive with exactly one gesture rule, and Smile's rule must output "smile".
 */
package com.zenmebex.liveness.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.gesture.ActionRules;
import app.podium.PodiumRules;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.core.model.OzAction;
import com.zenmebex.liveness.sdk.exceptions.LicenseException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LivenessScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutALicenceTheScreenIsRefused() {
        // Init with no sources leaves no licence, so createStartIntent must throw; reaching the
        // next line fails the test.
        OzLivenessSDK.init(context, List.of(), null);
        try {
            OzLivenessSDK.createStartIntent(List.of(OzAction.Smile));
            throw new AssertionError("the capture screen started without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("App must have a license"));
        }
    }

    @Test
    public void eachActionsRulesLoadFromTheShippedArchive() {
        // Loops over every enum value, so an action whose rules are absent from the archive fails
        // here.
        for (OzAction action : OzAction.values()) {
            ActionRules rules = PodiumRules.INSTANCE.loadRules(context, action);
            assertEquals(1, rules.getStages().getGesture().getRules().size());
        }
        ActionRules smile = PodiumRules.INSTANCE.loadRules(context, OzAction.Smile);
        assertEquals(List.of("smile"), smile.getStages().getGesture().getRules().get(0).getOutput());
    }
}
