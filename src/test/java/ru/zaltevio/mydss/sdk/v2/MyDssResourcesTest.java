/*
 * Checks that every id in the hand-written R class resolves to a resource of the same type and
 * name in the compiled table. It also checks that the CSP PIN view binding inflates under the SDK
 * theme with its views wired to one another.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.alrotia.JCSP.databinding.FragmentCspPinBinding;

@RunWith(RobolectricTestRunner.class)
public class MyDssResourcesTest {

    /** Every id of the hand-written R (raw aside: its CSP files are not in res) names its own resource in the table. */
    @Test
    public void handWrittenIdsMatchTheCompiledTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each nested class of R stands for a resource type, and its simple name must equal the
        // type name the table reports.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String name = type.getSimpleName();
            // styleable holds an int array rather than single ids, so it is checked on its own
            // below.
            if (name.equals("raw") || name.equals("styleable")) continue;
            for (Field f : type.getDeclaredFields()) {
                // The fields are static, so getInt takes null as the instance.
                int id = f.getInt(null);
                // Comparing type/entry text rather than bare ids makes a failure show both the
                // field and what its id actually resolves to.
                assertEquals(name + "/" + f.getName(), name + "/" + f.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            }
        }
        // The styleable array must hold the two attribute ids in exactly this order.
        assertArrayEquals(new int[] {R.attr.dsssdk_keyboard_item_height, R.attr.dsssdk_keyboard_item_width},
                R.styleable.dsssdk_keyboard);
    }

    @Test
    public void cspPinBindingInflatesItsLayout() {
        // The inflater works on a context wrapped in the SDK's theme before the binding inflates
        // its layout.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.dsssdk_AppDSSTheme));
        FragmentCspPinBinding binding = FragmentCspPinBinding.inflate(inflater);
        // The scroll view must be the binding's root, and each PIN edit text must be the one
        // inside its input layout.
        assertSame(binding.scrollView, binding.getRoot());
        assertSame(binding.etPinField, binding.tilPin.getEditText());
        assertSame(binding.etConfirmPinField, binding.tilConfirmPin.getEditText());
    }
}
