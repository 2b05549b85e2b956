/*
 * Stand-in for me.everything providers (providers-core, not served): the base of the objects a
 * provider reads from one row of a content table.
 */
package me.everything.providers.core;

public abstract class Entity {
}
