/*
 * A Consumer of Runnable with no added methods, usable as a lambda target.
 */
package welroren.secsignerext;

import java.util.function.Consumer;

@FunctionalInterface
public interface RunnableConsumer extends Consumer<Runnable> {

}
