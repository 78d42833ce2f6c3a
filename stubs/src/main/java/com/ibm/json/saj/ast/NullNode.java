/*
 * Stand-in for an outside JSON library (not served by any registry): the JSON literal null.
 */
package com.ibm.json.saj.ast;

public class NullNode extends ValueNode
{
}
