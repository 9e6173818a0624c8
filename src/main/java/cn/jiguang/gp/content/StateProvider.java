/*
 * Declares two boolean queries for an implementer: whether it is ready and whether it is active.
 */
package cn.jiguang.gp.content;

public interface StateProvider {
	public boolean isReady();
	public boolean isActive();
}
