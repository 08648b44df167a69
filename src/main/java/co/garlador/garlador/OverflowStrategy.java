package co.garlador.garlador;

/**
 * What a recording does with new frames once it holds maxFrames: LATEST keeps the newest frames,
 * TIMELAPSE spreads its frames over the whole recording, HIGHLIGHT keeps the best-scored window.
 */
public enum OverflowStrategy {
    LATEST,
    TIMELAPSE,
    HIGHLIGHT
}
