/*
 * Declares a contract for visiting string key-value pairs through a Kotlin two-argument callback.
 */
package app.reach;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface KeyValueConsumer {

    public void forEach(Function2<? super String, ? super String, Unit> visit);

}
