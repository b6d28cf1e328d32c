// Stand-in for Minecraft's Overlay (the loading overlay): a type only; the stand-in loads nothing, so shows none.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
