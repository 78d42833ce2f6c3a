/*
 * Stand-in for an outside JSON library (not served by any registry): the JSON literal false.
 */
package com.ibm.json.saj.ast;

public class FalseNode extends ValueNode
{
}
