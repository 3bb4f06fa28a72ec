package ru.a402d.graph;

/**
 * Interface for obtain current
 * runtime settings in Previewer.
 */
public interface Settings {
    /**
     * Printer line width in dots. Wider images are scaled down to this width.
     */
    int getDots_per_line();
}
