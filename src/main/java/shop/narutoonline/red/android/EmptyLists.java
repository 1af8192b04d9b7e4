package shop.narutoonline.red.android;

/**
 * A role of MainActivityEventListener. Nothing in the tree calls a member through it.
 */
public interface EmptyLists {
}
