/*
 * Builds a tree of nodes, each holding one object, and answers two queries about it with a
 * depth-first, pre-order walk: how many nodes hold an object equal to a given one, and a chain of
 * class names. Each query hands an anonymous Visitor to traverse, which visits a node before its
 * children, in the order they were added.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DependencyNode {

  private Object instance;

  private List<DependencyNode> children = new ArrayList<>();

  public void setInstance(Object instance) {
    this.instance = instance;
  }

  /**
   * Counts matches in this node and all its descendants, so the result is true only from two
   * matches up.
   */
  public boolean hasDuplicate(Object instance) {
    return countOccurrences(instance) > 1L;
  }

  private final long countOccurrences(final Object instance) {
    final AtomicLong count = new AtomicLong(0L);
    traverse(new Visitor() {
      @Override
      public void visit(DependencyNode node) {
        Object dependency = node.getInstance();
        if (instance.equals(dependency)) {
          count.incrementAndGet();
        }
      }
    });
    return count.get();
  }

  private final void traverse(Visitor visitor) {
    visitor.visit(this);
    for (DependencyNode child : children) {
      child.traverse(visitor);
    }
  }

  public void addChild(DependencyNode child) {
    children.add(child);
  }

  @Override
  public String toString() {
    return "DependencyNode [instance=" + instance + "]";
  }

  public Object getInstance() {
    return instance;
  }

  public String describePath(Object instance) {
    final StringBuilder builder = new StringBuilder();
    final String divider = " -> ";
    traverse(new Visitor() {
      @Override
      public void visit(DependencyNode node) {
        Object dependency = node.getInstance();
        boolean isInstance = instance.equals(dependency);
        if (isInstance) {
          builder.append("[");
        }
        Class<?> dependencyClass = dependency.getClass();
        builder.append(dependencyClass.getName());
        if (isInstance) {
          builder.append("]");
        }
        // A class name was just appended, so the divider follows every node, and the return cuts
        // off the last one. A root of class A with one child of class B, asked for the child's
        // object, gives "A -> [B]" (package names left out).
        if (builder.length() != 0) {
          builder.append(divider);
        }
      }
    });
    return builder.substring(0, builder.length() - divider.length());
  }

  abstract class Visitor {

    public abstract void visit(DependencyNode node);
  }
}
