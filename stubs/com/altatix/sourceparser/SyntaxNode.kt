// Stand-in for the maker's source parser (not to be had): one node of a tree-sitter syntax tree.
package com.altatix.sourceparser

import org.treesitter.TSNode

public class SyntaxNode internal constructor(internal val node: TSNode) {

    public val kind: String get() = node.type

    public val isNamed: Boolean get() = node.isNamed

    public val isComment: Boolean get() = kind in COMMENTS

    // 1-based, as an editor shows lines.
    public val startLine: Int get() = node.startPoint.row + 1

    public val endLine: Int get() = node.endPoint.row + 1

    public val parent: SyntaxNode? get() = wrap(node.parent)

    // Named and anonymous children, in order; built once, since walks index into them child by child.
    public val children: List<SyntaxNode> by lazy { (0 until node.childCount).map { SyntaxNode(node.getChild(it)) } }

    public fun field(name: String): SyntaxNode? = wrap(node.getChildByFieldName(name))

    public fun child(kind: String): SyntaxNode? = children.firstOrNull { it.kind == kind }

    // This node and all its descendants, in reading order.
    public fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        children.forEach { yieldAll(it.walk()) }
    }

    override fun equals(other: Any?): Boolean = other is SyntaxNode && TSNode.eq(node, other.node)

    override fun hashCode(): Int = node.hashCode()

    private companion object {
        val COMMENTS = setOf("comment", "line_comment", "block_comment", "multiline_comment")

        fun wrap(node: TSNode?): SyntaxNode? = node?.takeUnless { it.isNull }?.let(::SyntaxNode)
    }
}
