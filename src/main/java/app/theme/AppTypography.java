package app.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.SystemFontFamily;
import androidx.compose.ui.unit.TextUnitKt;
import java.lang.reflect.Constructor;

/**
 * Holds the single Material 3 Typography for the app. It is built once when the class is first
 * loaded, and the abstract class is never instantiated.
 */
public abstract class AppTypography {

    public static final Typography typography;

    static {
        // Every style uses the platform default family. Only size, weight, line height and letter
        // spacing differ between roles.
        SystemFontFamily defaultFamily = FontFamily.Companion.getDefault();
        FontWeight extraBold = FontWeight.Companion.getExtraBold();
        // Styles are positional and follow the Material 3 role order: displayLarge, displayMedium
        // and displaySmall, then headline, title, body and label, each in large, medium and small.
        // Reordering them swaps roles. The third slot takes the library's default displaySmall,
        // so displaySmall keeps the library style. Line height sits a few sp above
        // size: 48sp text on a 56sp line leaves 8sp of leading. The two display styles tighten
        // tracking to -0.5sp and -0.25sp. labelLarge loosens it to 0.1sp.
        // This is the only assignment. The field is final, so all callers share this one instance.
        typography = new Typography(
                textStyle(0L, TextUnitKt.getSp(48), extraBold, null, null,
                        defaultFamily, null, TextUnitKt.getSp(-0.5), null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(56), null, null, null, 0, 0, null, 16645977, null),
                textStyle(0L, TextUnitKt.getSp(34), FontWeight.Companion.getExtraBold(), null,
                        null, defaultFamily, null, TextUnitKt.getSp(-0.25), null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(40), null, null, null, 0, 0, null, 16645977, null),
                new Typography().getDisplaySmall(),
                textStyle(0L, TextUnitKt.getSp(28), FontWeight.Companion.getBold(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(36), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(24), FontWeight.Companion.getBold(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(32), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(20), FontWeight.Companion.getBold(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(28), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(18), FontWeight.Companion.getSemiBold(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(24), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(16), FontWeight.Companion.getSemiBold(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(22), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(14), FontWeight.Companion.getMedium(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(20), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(16), FontWeight.Companion.getNormal(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(22), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(14), FontWeight.Companion.getNormal(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(20), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(12), FontWeight.Companion.getNormal(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(16), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(14), FontWeight.Companion.getSemiBold(),
                        null, null, defaultFamily, null, TextUnitKt.getSp(0.1), null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(18), null, null, null, 0, 0, null, 16645977, null),
                textStyle(0L, TextUnitKt.getSp(12), FontWeight.Companion.getMedium(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(16), null, null, null, 0, 0, null, 16646105, null),
                textStyle(0L, TextUnitKt.getSp(11), FontWeight.Companion.getMedium(),
                        null, null, defaultFamily, null, 0L, null, null,
                        null, 0L, null, null, null, 0, 0,
                        TextUnitKt.getSp(14), null, null, null, 0, 0, null, 16646105, null)
        );
    }

    // TextStyle's constructors take inline-class values (Color, TextUnit), so Kotlin compiles them
    // as synthetic members javac cannot call. This calls the one with a defaults mask, the one
    // Kotlin calls for named arguments, by reflection with the same arguments.
    private static TextStyle textStyle(Object... args) {
        for (Constructor<?> constructor : TextStyle.class.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == args.length && types[0] == long.class && types[15] == int.class) {
                try {
                    return (TextStyle) constructor.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("TextStyle has no constructor for " + args.length + " arguments");
    }
}
