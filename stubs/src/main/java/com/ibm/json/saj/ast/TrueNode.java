/*
 * Stand-in for an outside JSON library (not served by any registry): the JSON literal true.
 */
package com.ibm.json.saj.ast;

public class TrueNode extends ValueNode
{
}
