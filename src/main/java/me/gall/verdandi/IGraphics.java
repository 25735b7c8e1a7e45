package me.gall.verdandi;

/**
 * Declares no members, so an implementing class need add no methods.
 */
public interface IGraphics {
}
