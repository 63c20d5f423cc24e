/*
 * Holds nine Compose lambda wrappers, each built once, when the class is first loaded, around a
 * body taken from UpdateDialogTexts or UpdateDialogButtons. Callers share these singletons, so no
 * new wrapper is made on each composition.
 */
package app.install;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposeLambdas {
    public static final ComposableLambda lambda1;
    public static final ComposableLambda lambda2;
    public static final ComposableLambda lambda3;
    public static final ComposableLambda lambda4;
    public static final ComposableLambda lambda5;
    public static final ComposableLambda lambda6;
    public static final ComposableLambda lambda7;
    public static final ComposableLambda lambda8;
    public static final ComposableLambda lambda9;

    static {
        // Each call gives composableLambdaInstance a key, passes false as its tracked flag, and
        // passes the body to wrap. The order of these assignments only sets when each wrapper is
        // built; each field stands alone.
        lambda1 = ComposableLambdaKt.composableLambdaInstance(-1115230544, false, UpdateDialogTexts.LAMBDA_1);
        lambda2 = ComposableLambdaKt.composableLambdaInstance(2074643748, false, UpdateDialogTexts.LAMBDA_2);
        lambda3 = ComposableLambdaKt.composableLambdaInstance(-175127330, false, UpdateDialogButtons.LAMBDA_3);
        lambda4 = ComposableLambdaKt.composableLambdaInstance(1505555170, false, UpdateDialogButtons.LAMBDA_4);
        lambda5 = ComposableLambdaKt.composableLambdaInstance(-20651876, false, UpdateDialogTexts.LAMBDA_5);
        lambda6 = ComposableLambdaKt.composableLambdaInstance(-1922359901, false, UpdateDialogButtons.LAMBDA_6);
        lambda7 = ComposableLambdaKt.composableLambdaInstance(-428447452, false, UpdateDialogButtons.LAMBDA_7);
        lambda8 = ComposableLambdaKt.composableLambdaInstance(846400349, false, UpdateDialogTexts.LAMBDA_8);
        lambda9 = ComposableLambdaKt.composableLambdaInstance(-1055307676, false, UpdateDialogButtons.LAMBDA_9);
    }
}
