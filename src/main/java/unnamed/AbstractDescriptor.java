package unnamed;

/**
 * {@link BaseDescriptor} 的抽象子类，实现 {@link Descriptor}。
 */
public abstract class AbstractDescriptor extends BaseDescriptor implements Descriptor {

}
