/*
 * Gives RenderLoop a second name; both names refer to one class.
 */
package app.render

typealias FrameRenderer = app.effects.RenderLoop
