package net.dradebex.android.forumrunner;

/**
 * The branding this build is made with; a branded build sets IS_BRANDED and fills options.
 */
public class Branding extends StockBranding {
}
