package welroren.secsignerext;

@ServiceComponent(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = false)
public class EmptyProvider implements Provider {

}
