package app.connections

import app.branch.Branch

/**
 * Branches laid out ahead of [branch]'s descendants (TreeLayout.collectSubtree): the branch itself,
 * whose children are fanned first.
 */
fun connectionsOf(branch: Branch): List<Branch> = listOf(branch)
