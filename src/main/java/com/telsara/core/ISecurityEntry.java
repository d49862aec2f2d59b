package com.telsara.core;

/**
 * INTERNAL. The ISecurityEntry interface for interface declaration in a class's constructor to indicate
 * that the user's authorization may return false.
 */
public interface ISecurityEntry
{
}
