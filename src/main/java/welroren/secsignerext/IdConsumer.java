/*
 * A Consumer of Long with no added methods, usable as a lambda target.
 */
package welroren.secsignerext;

import java.util.function.Consumer;

@FunctionalInterface
public interface IdConsumer extends Consumer<Long> {

}
