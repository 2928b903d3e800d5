/*
 * Request-scoped Provider implementation that adds no members of its own.
 */
package welroren.secsignerext;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmptyProvider implements Provider {

}
