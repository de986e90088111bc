/*
 * Marks the joins in a query algebra tree whose operands share no variables, so that an explain
 * printout can call them Cartesian products. The constructor does all the work in a single pass,
 * and getJoinType then reads the stored labels. inspect computes a NodeInfo for each node
 * bottom-up and caches it: whether the node's class is supported, whether its whole subtree is,
 * its binding names and assured binding names, and every variable name it mentions. analyze walks
 * top-down, carrying a set of guaranteed bindings and a taint flag, and dispatches on each node's
 * exact class. A join is labelled only when its sides share no variable, directly or through
 * filters, extensions, projections or enclosing optional joins. Federation node classes are
 * recognised by class name and read through reflection.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExprTripleRef;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;

final class CartesianJoinExplainAnalyzer {

	private static final String NJOIN_CLASS = "org.eclipse.rdf4j.federated.algebra.NJoin";
	private static final String NUNION_CLASS = "org.eclipse.rdf4j.federated.algebra.NUnion";
	private static final String FEDX_SERVICE_CLASS = "org.eclipse.rdf4j.federated.algebra.FedXService";
	private static final String PASS_THROUGH_CLASS = "org.eclipse.rdf4j.federated.algebra.PassThroughTupleExpr";
	private static final String SINGLE_SOURCE_CLASS = "org.eclipse.rdf4j.federated.algebra.SingleSourceQuery";
	private static final String PRECOMPILED_CLASS = "org.eclipse.rdf4j.federated.algebra.PrecompiledQueryNode";
	private static final String FILTER_EXPR_CLASS = "org.eclipse.rdf4j.federated.algebra.FilterExpr";
	private static final String CONJUNCTIVE_FILTER_EXPR_CLASS = "org.eclipse.rdf4j.federated.algebra.ConjunctiveFilterExpr";
	private static final String BOUND_FILTERS_NODE_CLASS = "org.eclipse.rdf4j.federated.algebra.BoundFiltersNode";
	private static final String EXCLUSIVE_GROUP_CLASS = "org.eclipse.rdf4j.federated.algebra.ExclusiveGroup";
	private static final String FEDX_STATEMENT_PATTERN_CLASS = "org.eclipse.rdf4j.federated.algebra.FedXStatementPattern";
	private static final String FEDX_UPPER_LIMIT_CLASS = "org.eclipse.rdf4j.federated.algebra.FedXStatementPattern$UpperLimitNode";
	private static final String STATEMENT_SOURCE_CLASS = "org.eclipse.rdf4j.federated.algebra.StatementSource";

	// Node classes (matched by exact class name) whose semantics the analysis understands.
	private static final Set<String> SUPPORTED_NODE_CLASSES = Set.of(
			"org.eclipse.rdf4j.query.algebra.Add",
			"org.eclipse.rdf4j.query.algebra.AggregateFunctionCall",
			"org.eclipse.rdf4j.query.algebra.And",
			"org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath",
			"org.eclipse.rdf4j.query.algebra.Avg",
			"org.eclipse.rdf4j.query.algebra.BNodeGenerator",
			"org.eclipse.rdf4j.query.algebra.BindingSetAssignment",
			"org.eclipse.rdf4j.query.algebra.Bound",
			"org.eclipse.rdf4j.query.algebra.Clear",
			"org.eclipse.rdf4j.query.algebra.Coalesce",
			"org.eclipse.rdf4j.query.algebra.Compare",
			"org.eclipse.rdf4j.query.algebra.CompareAll",
			"org.eclipse.rdf4j.query.algebra.CompareAny",
			"org.eclipse.rdf4j.query.algebra.Copy",
			"org.eclipse.rdf4j.query.algebra.Count",
			"org.eclipse.rdf4j.query.algebra.Create",
			"org.eclipse.rdf4j.query.algebra.Datatype",
			"org.eclipse.rdf4j.query.algebra.DeleteData",
			"org.eclipse.rdf4j.query.algebra.DescribeOperator",
			"org.eclipse.rdf4j.query.algebra.Difference",
			"org.eclipse.rdf4j.query.algebra.Distinct",
			"org.eclipse.rdf4j.query.algebra.EmptySet",
			"org.eclipse.rdf4j.query.algebra.Exists",
			"org.eclipse.rdf4j.query.algebra.Extension",
			"org.eclipse.rdf4j.query.algebra.ExtensionElem",
			"org.eclipse.rdf4j.query.algebra.Filter",
			"org.eclipse.rdf4j.query.algebra.FunctionCall",
			"org.eclipse.rdf4j.query.algebra.Group",
			"org.eclipse.rdf4j.query.algebra.GroupConcat",
			"org.eclipse.rdf4j.query.algebra.GroupElem",
			"org.eclipse.rdf4j.query.algebra.IRIFunction",
			"org.eclipse.rdf4j.query.algebra.If",
			"org.eclipse.rdf4j.query.algebra.In",
			"org.eclipse.rdf4j.query.algebra.InsertData",
			"org.eclipse.rdf4j.query.algebra.Intersection",
			"org.eclipse.rdf4j.query.algebra.IsBNode",
			"org.eclipse.rdf4j.query.algebra.IsLiteral",
			"org.eclipse.rdf4j.query.algebra.IsNumeric",
			"org.eclipse.rdf4j.query.algebra.IsResource",
			"org.eclipse.rdf4j.query.algebra.IsURI",
			"org.eclipse.rdf4j.query.algebra.Join",
			"org.eclipse.rdf4j.query.algebra.Label",
			"org.eclipse.rdf4j.query.algebra.Lang",
			"org.eclipse.rdf4j.query.algebra.LangMatches",
			"org.eclipse.rdf4j.query.algebra.LeftJoin",
			"org.eclipse.rdf4j.query.algebra.ListMemberOperator",
			"org.eclipse.rdf4j.query.algebra.Load",
			"org.eclipse.rdf4j.query.algebra.LocalName",
			"org.eclipse.rdf4j.query.algebra.MathExpr",
			"org.eclipse.rdf4j.query.algebra.Max",
			"org.eclipse.rdf4j.query.algebra.Min",
			"org.eclipse.rdf4j.query.algebra.Modify",
			"org.eclipse.rdf4j.query.algebra.Move",
			"org.eclipse.rdf4j.query.algebra.MultiProjection",
			"org.eclipse.rdf4j.query.algebra.Namespace",
			"org.eclipse.rdf4j.query.algebra.Not",
			"org.eclipse.rdf4j.query.algebra.Or",
			"org.eclipse.rdf4j.query.algebra.Order",
			"org.eclipse.rdf4j.query.algebra.OrderElem",
			"org.eclipse.rdf4j.query.algebra.Projection",
			"org.eclipse.rdf4j.query.algebra.ProjectionElem",
			"org.eclipse.rdf4j.query.algebra.ProjectionElemList",
			"org.eclipse.rdf4j.query.algebra.QueryRoot",
			"org.eclipse.rdf4j.query.algebra.Reduced",
			"org.eclipse.rdf4j.query.algebra.Regex",
			"org.eclipse.rdf4j.query.algebra.SameTerm",
			"org.eclipse.rdf4j.query.algebra.Sample",
			"org.eclipse.rdf4j.query.algebra.Service",
			"org.eclipse.rdf4j.query.algebra.SingletonSet",
			"org.eclipse.rdf4j.query.algebra.Slice",
			"org.eclipse.rdf4j.query.algebra.StatementPattern",
			"org.eclipse.rdf4j.query.algebra.Str",
			"org.eclipse.rdf4j.query.algebra.Sum",
			"org.eclipse.rdf4j.query.algebra.TripleRef",
			"org.eclipse.rdf4j.query.algebra.TupleFunctionCall",
			"org.eclipse.rdf4j.query.algebra.Union",
			"org.eclipse.rdf4j.query.algebra.ValueConstant",
			"org.eclipse.rdf4j.query.algebra.ValueExprTripleRef",
			"org.eclipse.rdf4j.query.algebra.Var",
			"org.eclipse.rdf4j.query.algebra.ZeroLengthPath",
			"org.eclipse.rdf4j.federated.algebra.BoundFiltersNode",
			"org.eclipse.rdf4j.federated.algebra.CheckStatementPattern",
			"org.eclipse.rdf4j.federated.algebra.ConjunctiveFilterExpr",
			"org.eclipse.rdf4j.federated.algebra.EmptyNJoin",
			"org.eclipse.rdf4j.federated.algebra.EmptyNUnion",
			"org.eclipse.rdf4j.federated.algebra.EmptyStatementPattern",
			"org.eclipse.rdf4j.federated.algebra.ExclusiveArbitraryLengthPath",
			"org.eclipse.rdf4j.federated.algebra.ExclusiveGroup",
			"org.eclipse.rdf4j.federated.algebra.ExclusiveStatement",
			"org.eclipse.rdf4j.federated.algebra.FedXArbitraryLengthPath",
			"org.eclipse.rdf4j.federated.algebra.FedXLeftJoin",
			"org.eclipse.rdf4j.federated.algebra.FedXService",
			"org.eclipse.rdf4j.federated.algebra.FedXZeroLengthPath",
			"org.eclipse.rdf4j.federated.algebra.FederatedDescribeOperator",
			"org.eclipse.rdf4j.federated.algebra.FilterExpr",
			"org.eclipse.rdf4j.federated.algebra.HolderNode",
			"org.eclipse.rdf4j.federated.algebra.NJoin",
			"org.eclipse.rdf4j.federated.algebra.NUnion",
			"org.eclipse.rdf4j.federated.algebra.PassThroughTupleExpr",
			"org.eclipse.rdf4j.federated.algebra.PrecompiledQueryNode",
			"org.eclipse.rdf4j.federated.algebra.SingleSourceQuery",
			"org.eclipse.rdf4j.federated.algebra.StatementSource",
			"org.eclipse.rdf4j.federated.algebra.StatementSourcePattern",
			"org.eclipse.rdf4j.federated.algebra.TrueStatementPattern",
			"org.eclipse.rdf4j.federated.algebra.FedXStatementPattern$UpperLimitNode"
	);

	/**
	 * Per-node analysis cache, keyed by identity so that two structurally equal nodes in different
	 * places keep separate entries. Entries are never removed, so each one reflects the tree as it
	 * was when that node was first inspected.
	 */
	private final IdentityHashMap<QueryModelNode, NodeInfo> infoByNode = new IdentityHashMap<>();
	/**
	 * Output of the analysis: a label for each join judged disconnected. Unlabelled nodes have no
	 * entry.
	 */
	private final IdentityHashMap<QueryModelNode, String> joinTypeByNode = new IdentityHashMap<>();
	/**
	 * Names bound before evaluation starts. Whenever a new evaluation scope begins, this set is
	 * the only one treated as guaranteed.
	 */
	private final Set<String> externalBindings;
	/**
	 * True only if every node under the root has a supported class; when it is false, no join
	 * anywhere is labelled.
	 */
	private final boolean globallySupported;

	CartesianJoinExplainAnalyzer(QueryModelNode root, Set<String> externalBindings) {
		// Copied first because analyze reads the field, and the copy turns a null argument into an
		// empty set.
		this.externalBindings = immutableCopy(externalBindings);

		// A null root leaves the label map empty but still counts as supported.
		if (root != null) {
			// Inspecting the root fills the cache for the whole tree before any labelling, so
			// analyze only ever reads finished NodeInfo values.
			NodeInfo rootInfo = inspect(root);
			globallySupported = rootInfo.supportedSubtree;
			if (globallySupported) {
				analyze(root, this.externalBindings, false);
			}
		} else {
			globallySupported = true;
		}
	}

	/**
	 * Returns null for any node the constructor did not label, including an equal copy of a
	 * labelled node, because lookup is by identity.
	 */
	String getJoinType(QueryModelNode node) {
		return joinTypeByNode.get(node);
	}

	/**
	 * Recursive labelling walk: guaranteedBindings holds the names known to be bound when this
	 * node is evaluated, and a true taint flag stops any join below from being labelled.
	 */
	private void analyze(QueryModelNode node, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted) {
		if (node == null) {
			return;
		}

		NodeInfo info = inspect(node);
		// The node's own unsupported class taints everything beneath it, even though its children
		// may still be visited.
		boolean selfTainted = guaranteedBindingsTainted || !info.supportedSelf;

		// Dispatch uses exact runtime classes, so a subclass of Join or Filter falls through to
		// the generic branch at the end.
		if (isExact(node, Join.class)) {
			analyzeJoin((Join) node, guaranteedBindings, guaranteedBindingsTainted);
			return;
		}

		if (isExact(node, LeftJoin.class)) {
			analyzeLeftJoin((LeftJoin) node, guaranteedBindings, guaranteedBindingsTainted);
			return;
		}

		if (isClass(node, NJOIN_CLASS)) {
			analyzeNJoin(node, guaranteedBindings, guaranteedBindingsTainted);
			return;
		}

		if (isExact(node, Filter.class)) {
			analyzeFilter((Filter) node, guaranteedBindings, guaranteedBindingsTainted, info.supportedSelf);
			return;
		}

		if (isExact(node, Projection.class)) {
			analyzeProjection((Projection) node, guaranteedBindings, guaranteedBindingsTainted, info.supportedSelf);
			return;
		}

		if (isExact(node, Extension.class)) {
			analyzeExtension((Extension) node, guaranteedBindings, guaranteedBindingsTainted, info.supportedSelf);
			return;
		}

		if (isExact(node, Group.class)) {
			analyzeGroup((Group) node, guaranteedBindings, guaranteedBindingsTainted, info.supportedSelf);
			return;
		}

		if (isExact(node, Order.class)) {
			analyzeOrder((Order) node, guaranteedBindings, guaranteedBindingsTainted, info.supportedSelf);
			return;
		}

		if (isExact(node, MultiProjection.class)) {
			analyzeMultiProjection((MultiProjection) node, guaranteedBindings, guaranteedBindingsTainted, info.supportedSelf);
			return;
		}

		// These nodes start a fresh evaluation scope: only external bindings are guaranteed below them.
		if (isResetTupleNode(node)) {
			for (QueryModelNode child : directChildren(node)) {
				analyze(child, externalBindings, false);
			}
			return;
		}

		if (isExact(node, Service.class)) {
			Service service = (Service) node;
			// The service reference is evaluated in the outer scope, while the service body begins
			// a fresh scope with only external bindings.
			analyze(service.getServiceRef(), guaranteedBindings, selfTainted);
			analyze(service.getArg(), externalBindings, false);
			return;
		}

		if (isClass(node, FEDX_SERVICE_CLASS)) {
			// FedX service nodes expose their wrapped service only through reflection; if the call
			// fails or returns something else, nothing below is analysed and no join there is
			// labelled.
			Object service = invoke(node, "getService");
			if (service instanceof QueryModelNode) {
				analyze((QueryModelNode) service, externalBindings, false);
			}
			return;
		}

		// Alternative branches each get the same incoming bindings; no branch passes bindings to a
		// sibling.
		if (isExact(node, Union.class) || isExact(node, Difference.class) || isExact(node, Intersection.class)
				|| isClass(node, NUNION_CLASS)) {
			for (QueryModelNode child : directChildren(node)) {
				analyze(child, guaranteedBindings, selfTainted);
			}
			return;
		}

		// Any other node passes its bindings straight down, tainted if the node itself is
		// unsupported.
		for (QueryModelNode child : directChildren(node)) {
			analyze(child, guaranteedBindings, selfTainted);
		}
	}

	/**
	 * Labels a binary Join. Both sides must be fully supported and untainted, and they must share
	 * no variable either directly or through the surrounding region or context. Example: left ?s
	 * :p ?o and right ?x :q ?y give binding names {s,o} and {x,y}, so the correlation is empty; a
	 * FILTER(?o = ?x) above the join would then link them through regionConnects, and the join
	 * would stay unlabelled.
	 */
	private void analyzeJoin(Join join, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted) {
		TupleExpr left = join.getLeftArg();
		TupleExpr right = join.getRightArg();
		NodeInfo leftInfo = inspect(left);
		NodeInfo rightInfo = inspect(right);

		if (globallySupported
				&& !guaranteedBindingsTainted
				&& leftInfo.supportedSubtree
				&& rightInfo.supportedSubtree
				&& isCorrelationEmpty(leftInfo.bindingNames, leftInfo.use, rightInfo.bindingNames, rightInfo.use)
				&& !regionConnects(join, List.of(left), List.of(right))
				&& !contextConnects(join, List.of(left), List.of(right))) {
			// Labelling before recursing is safe because every NodeInfo used here was already
			// cached by the constructor.
			joinTypeByNode.put(join, "Cartesian product");
		}

		analyze(left, guaranteedBindings, guaranteedBindingsTainted);
		// The right side sees the left side's assured bindings, matching left-to-right join
		// evaluation, and is tainted if anything on the left is unsupported.
		analyze(right, union(guaranteedBindings, leftInfo.assuredBindingNames), guaranteedBindingsTainted || !leftInfo.supportedSubtree);
	}

	/**
	 * A LeftJoin is never labelled itself; it only propagates bindings to its operands and
	 * condition.
	 */
	private void analyzeLeftJoin(LeftJoin leftJoin, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted) {
		TupleExpr left = leftJoin.getLeftArg();
		TupleExpr right = leftJoin.getRightArg();
		NodeInfo leftInfo = inspect(left);
		NodeInfo rightInfo = inspect(right);

		analyze(left, guaranteedBindings, guaranteedBindingsTainted);
		analyze(right, union(guaranteedBindings, leftInfo.assuredBindingNames), guaranteedBindingsTainted || !leftInfo.supportedSubtree);
		if (leftJoin.getCondition() != null) {
			// The condition may refer to any name either side can bind, so it gets both sides'
			// possible binding names and not only the assured ones.
			analyze(leftJoin.getCondition(),
					union(guaranteedBindings, leftInfo.bindingNames, rightInfo.bindingNames),
					guaranteedBindingsTainted || !leftInfo.supportedSubtree || !rightInfo.supportedSubtree);
		}
	}

	/**
	 * Labels an n-ary NJoin whose arguments are read reflectively. Argument k (1-based) is
	 * compared against the union of arguments 1 to k-1, and each disconnected position is
	 * recorded. Example: with three arguments where only the third is isolated from the first two,
	 * the label is "disconnected join boundaries: 1-2|3".
	 */
	private void analyzeNJoin(QueryModelNode nJoin, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted) {
		List<TupleExpr> args = invokeList(nJoin, "getArgs", TupleExpr.class);
		if (args.isEmpty()) {
			return;
		}

		TupleExpr first = args.get(0);
		NodeInfo prefixInfo = inspect(first);
		// Fresh mutable copies, because the cached NodeInfo sets are unmodifiable and must not
		// absorb later arguments.
		Set<String> prefixBindingNames = new LinkedHashSet<>(prefixInfo.bindingNames);
		Set<String> prefixUse = new LinkedHashSet<>(prefixInfo.use);
		Set<String> prefixAssuredBindingNames = new LinkedHashSet<>(prefixInfo.assuredBindingNames);
		boolean prefixSupported = prefixInfo.supportedSubtree;
		List<String> boundaries = new ArrayList<>();

		analyze(first, guaranteedBindings, guaranteedBindingsTainted);

		// Each argument is checked against the accumulated prefix of all arguments before it.
		for (int index = 1; index < args.size(); index++) {
			TupleExpr arg = args.get(index);
			NodeInfo argInfo = inspect(arg);

			// The prefix is extended only after this check, so each argument is compared strictly
			// with the arguments before it.
			if (globallySupported
					&& !guaranteedBindingsTainted
					&& prefixSupported
					&& argInfo.supportedSubtree
					&& isCorrelationEmpty(prefixBindingNames, prefixUse, argInfo.bindingNames, argInfo.use)
					&& !regionConnects(nJoin, args.subList(0, index), List.of(arg))
					&& !contextConnects(nJoin, args.subList(0, index), List.of(arg))) {
				boundaries.add(formatBoundary(index + 1));
			}

			// Once any argument in the prefix is unsupported, prefixSupported stays false, so
			// every later boundary is suppressed and every later argument is tainted.
			analyze(arg, union(guaranteedBindings, prefixAssuredBindingNames), guaranteedBindingsTainted || !prefixSupported);
			prefixBindingNames.addAll(argInfo.bindingNames);
			prefixUse.addAll(argInfo.use);
			prefixAssuredBindingNames.addAll(argInfo.assuredBindingNames);
			prefixSupported = prefixSupported && argInfo.supportedSubtree;
		}

		if (!boundaries.isEmpty()) {
			joinTypeByNode.put(nJoin, "disconnected join boundaries: " + String.join(", ", boundaries));
		}
	}

	/**
	 * The filter condition can see all of the argument's possible binding names; it is tainted if
	 * the Filter or anything in its argument is unsupported.
	 */
	private void analyzeFilter(Filter filter, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted, boolean supportedSelf) {
		NodeInfo argInfo = inspect(filter.getArg());
		analyze(filter.getArg(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		analyze(filter.getCondition(),
				union(guaranteedBindings, argInfo.bindingNames),
				guaranteedBindingsTainted || !supportedSelf || !argInfo.supportedSubtree);
	}

	private void analyzeProjection(Projection projection, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted, boolean supportedSelf) {
		NodeInfo argInfo = inspect(projection.getArg());
		// Projection elements are resolved against what the argument can bind.
		analyze(projection.getProjectionElemList(),
				union(guaranteedBindings, argInfo.bindingNames),
				guaranteedBindingsTainted || !supportedSelf || !argInfo.supportedSubtree);
		if (projection.getProjectionContext() != null) {
			analyze(projection.getProjectionContext(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		}
		// A subquery projection opens a new scope: its argument starts again from the external
		// bindings with a clean taint flag.
		if (projection.isSubquery()) {
			analyze(projection.getArg(), externalBindings, false);
		} else {
			analyze(projection.getArg(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		}
	}

	/**
	 * Walks the extension elements in order, so each one sees the names defined by the elements
	 * before it. Example: BIND(?a AS ?b) then BIND(?b AS ?c): the second element is analysed with
	 * b visible.
	 */
	private void analyzeExtension(Extension extension, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted, boolean supportedSelf) {
		NodeInfo argInfo = inspect(extension.getArg());
		analyze(extension.getArg(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		Set<String> visibleBindings = union(guaranteedBindings, argInfo.bindingNames);
		boolean visibleBindingsTainted = guaranteedBindingsTainted || !supportedSelf || !argInfo.supportedSubtree;

		for (ExtensionElem element : extension.getElements()) {
			analyze(element, visibleBindings, visibleBindingsTainted);
			visibleBindings = union(visibleBindings, Set.of(element.getName()));
			// An unsupported element taints every element after it, because their visible set now
			// depends on it.
			visibleBindingsTainted |= !inspect(element).supportedSubtree;
		}
	}

	private void analyzeGroup(Group group, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted, boolean supportedSelf) {
		NodeInfo argInfo = inspect(group.getArg());
		analyze(group.getArg(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		// Aggregates can see the grouping variables as well as anything the argument binds.
		Set<String> visibleBindings = union(guaranteedBindings, argInfo.bindingNames, group.getGroupBindingNames());
		boolean visibleBindingsTainted = guaranteedBindingsTainted || !supportedSelf || !argInfo.supportedSubtree;

		for (GroupElem groupElem : group.getGroupElements()) {
			analyze(groupElem, visibleBindings, visibleBindingsTainted);
		}
	}

	/**
	 * Order keys are resolved against the argument's possible binding names.
	 */
	private void analyzeOrder(Order order, Set<String> guaranteedBindings, boolean guaranteedBindingsTainted, boolean supportedSelf) {
		NodeInfo argInfo = inspect(order.getArg());
		analyze(order.getArg(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		Set<String> visibleBindings = union(guaranteedBindings, argInfo.bindingNames);
		boolean visibleBindingsTainted = guaranteedBindingsTainted || !supportedSelf || !argInfo.supportedSubtree;

		for (OrderElem element : order.getElements()) {
			analyze(element, visibleBindings, visibleBindingsTainted);
		}
	}

	/**
	 * Each projection list is analysed independently against the same visible set.
	 */
	private void analyzeMultiProjection(MultiProjection multiProjection, Set<String> guaranteedBindings,
			boolean guaranteedBindingsTainted, boolean supportedSelf) {
		NodeInfo argInfo = inspect(multiProjection.getArg());
		analyze(multiProjection.getArg(), guaranteedBindings, guaranteedBindingsTainted || !supportedSelf);
		Set<String> visibleBindings = union(guaranteedBindings, argInfo.bindingNames);
		boolean visibleBindingsTainted = guaranteedBindingsTainted || !supportedSelf || !argInfo.supportedSubtree;

		for (ProjectionElemList projectionElemList : multiProjection.getProjections()) {
			analyze(projectionElemList, visibleBindings, visibleBindingsTainted);
		}
	}

	/**
	 * Memoised bottom-up summary of a node. Children are inspected first, so use collects every
	 * variable name mentioned anywhere in the subtree, and supportedSubtree is true only if this
	 * node and all its descendants have supported classes.
	 */
	private NodeInfo inspect(QueryModelNode node) {
		NodeInfo cached = infoByNode.get(node);
		if (cached != null) {
			return cached;
		}

		boolean supportedSelf = isSupportedExactClass(node);
		// Non-tuple nodes such as value expressions and elements bind nothing, so only their
		// mentioned variables contribute to use.
		Set<String> bindingNames = node instanceof TupleExpr ? immutableCopy(((TupleExpr) node).getBindingNames()) : Collections.emptySet();
		Set<String> assuredBindingNames = node instanceof TupleExpr ? immutableCopy(((TupleExpr) node).getAssuredBindingNames()) : Collections.emptySet();
		// use starts with the binding names so that a tuple node counts the variables it produces
		// as well as those it mentions.
		Set<String> use = new LinkedHashSet<>(bindingNames);
		collectDirectVariableNames(node, use);

		boolean supportedSubtree = supportedSelf;
		for (QueryModelNode child : directChildren(node)) {
			NodeInfo childInfo = inspect(child);
			use.addAll(childInfo.use);
			supportedSubtree = supportedSubtree && childInfo.supportedSubtree;
		}

		NodeInfo info = new NodeInfo(supportedSelf, supportedSubtree, bindingNames, assuredBindingNames, immutableCopy(use));
		infoByNode.put(node, info);
		return info;
	}

	/**
	 * Adds the variable names a node mentions itself, not those of its children. Constant Vars are
	 * skipped because they bind no variable.
	 */
	private void collectDirectVariableNames(QueryModelNode node, Set<String> target) {
		if (node instanceof Var && !((Var) node).isConstant()) {
			target.add(((Var) node).getName());
		}

		if (node instanceof ProjectionElem) {
			target.add(((ProjectionElem) node).getName());
			((ProjectionElem) node).getProjectionAlias().ifPresent(target::add);
		}

		if (node instanceof ExtensionElem) {
			target.add(((ExtensionElem) node).getName());
		}

		if (node instanceof GroupElem) {
			target.add(((GroupElem) node).getName());
		}

		if (node instanceof ValueExprTripleRef) {
			addIfPresent(target, ((ValueExprTripleRef) node).getExtVarName());
		}

		if (node instanceof Service) {
			target.addAll(((Service) node).getServiceVars());
		}

		// Federation filter and group nodes keep their variables in collections reached
		// reflectively; if a call fails, nothing is added.
		if (isClass(node, FILTER_EXPR_CLASS)) {
			target.addAll(invokeStringCollection(node, "getVars"));
		}

		if (isClass(node, CONJUNCTIVE_FILTER_EXPR_CLASS)) {
			for (Object expression : invokeList(node, "getExpressions", Object.class)) {
				target.addAll(invokeStringCollection(expression, "getVars"));
			}
		}

		if (isClass(node, EXCLUSIVE_GROUP_CLASS)
				|| isClass(node, FEDX_SERVICE_CLASS)
				|| isClass(node, FEDX_STATEMENT_PATTERN_CLASS)) {
			target.addAll(invokeStringCollection(node, "getFreeVars"));
		}

		if (isClass(node, BOUND_FILTERS_NODE_CLASS)
				|| isClass(node, EXCLUSIVE_GROUP_CLASS)
				|| isClass(node, FEDX_STATEMENT_PATTERN_CLASS)) {
			// Bound filters are read as a BindingSet, and each binding's name counts as a
			// mentioned variable.
			addBindingNames(target, invoke(node, "getBoundFilters"));
		}
	}

	/**
	 * Correlated if either side binds a name the other mentions. Example: left binds {s} and right
	 * uses {s,o}, which gives correlation {s}, so the result is false.
	 */
	private static boolean isCorrelationEmpty(Set<String> leftBindingNames, Set<String> leftUse,
			Set<String> rightBindingNames, Set<String> rightUse) {
		Set<String> correlation = intersection(leftBindingNames, rightUse);
		correlation.addAll(intersection(rightBindingNames, leftUse));
		return correlation.isEmpty();
	}

	/**
	 * Checks whether the left and right roots are linked through the atoms of the mandatory join
	 * region that contains the boundary owner.
	 */
	private boolean regionConnects(QueryModelNode boundaryOwner, Collection<? extends QueryModelNode> leftRoots,
			Collection<? extends QueryModelNode> rightRoots) {
		QueryModelNode regionRoot = findMandatoryRegionRoot(boundaryOwner);
		List<QueryModelNode> atoms = new ArrayList<>();
		collectMandatoryRegionAtoms(regionRoot, atoms);
		return atomsConnect(atoms, leftRoots, rightRoots);
	}

	// Like regionConnects, but also takes enclosing optional joins and filters above the region into account.
	private boolean contextConnects(QueryModelNode boundaryOwner, Collection<? extends QueryModelNode> leftRoots,
			Collection<? extends QueryModelNode> rightRoots) {
		QueryModelNode regionRoot = findMandatoryRegionRoot(boundaryOwner);
		List<QueryModelNode> atoms = new ArrayList<>();
		collectMandatoryRegionAtoms(regionRoot, atoms);

		// Climbs from the region root, adding the other operand of each enclosing LeftJoin, its
		// condition and any Filter conditions. Transparent wrappers and Union-like nodes are
		// passed through without adding atoms, and any other node ends the climb.
		QueryModelNode child = regionRoot;
		QueryModelNode parent = child.getParentNode();
		boolean addedContext = false;

		while (parent != null) {
			if (isExact(parent, LeftJoin.class)) {
				LeftJoin leftJoin = (LeftJoin) parent;
				if (child == leftJoin.getLeftArg()) {
					collectMandatoryRegionAtoms(leftJoin.getRightArg(), atoms);
					addedContext = true;
				} else if (child == leftJoin.getRightArg()) {
					collectMandatoryRegionAtoms(leftJoin.getLeftArg(), atoms);
					addedContext = true;
				}
				if (leftJoin.getCondition() != null) {
					atoms.add(leftJoin.getCondition());
					addedContext = true;
				}
				child = parent;
				parent = child.getParentNode();
				continue;
			}

			if (isExact(parent, Filter.class)) {
				atoms.add(((Filter) parent).getCondition());
				addedContext = true;
				child = parent;
				parent = child.getParentNode();
				continue;
			}

			if (isTransparentRegionWrapper(parent) || isAlternativeRegionBoundary(parent)) {
				child = parent;
				parent = child.getParentNode();
				continue;
			}

			break;
		}

		// With no added atoms, the set equals the one regionConnects already checked, so false is
		// returned without repeating the search.
		return addedContext && atomsConnect(atoms, leftRoots, rightRoots);
	}

	// Depth-first search over atoms linked by shared variable names, from left-side atoms to right-side atoms.
	private boolean atomsConnect(List<QueryModelNode> atoms, Collection<? extends QueryModelNode> leftRoots,
			Collection<? extends QueryModelNode> rightRoots) {
		// Atoms outside both sides, such as a filter condition above the join, are in neither list
		// but still act as bridges during the search.
		List<QueryModelNode> leftAtoms = new ArrayList<>();
		List<QueryModelNode> rightAtoms = new ArrayList<>();
		for (QueryModelNode atom : atoms) {
			if (isContainedByAny(atom, leftRoots)) {
				leftAtoms.add(atom);
			}
			if (isContainedByAny(atom, rightRoots)) {
				rightAtoms.add(atom);
			}
		}

		// If either side contributes no atom, no path can exist between them.
		if (leftAtoms.isEmpty() || rightAtoms.isEmpty()) {
			return false;
		}

		List<List<Integer>> adjacency = new ArrayList<>(atoms.size());
		for (int index = 0; index < atoms.size(); index++) {
			adjacency.add(new ArrayList<>());
		}

		// Builds the graph over all pairs, with an edge whenever two atoms share a mentioned
		// variable. Example: left {s,o}, filter {o,x} and right {x,y} chain through o and x, so
		// the result is true.
		for (int leftIndex = 0; leftIndex < atoms.size(); leftIndex++) {
			NodeInfo leftInfo = inspect(atoms.get(leftIndex));
			for (int rightIndex = leftIndex + 1; rightIndex < atoms.size(); rightIndex++) {
				NodeInfo rightInfo = inspect(atoms.get(rightIndex));
				Set<String> overlap = intersection(leftInfo.use, rightInfo.use);
				if (!overlap.isEmpty()) {
					adjacency.get(leftIndex).add(rightIndex);
					adjacency.get(rightIndex).add(leftIndex);
				}
			}
		}

		// Target set for the search: reaching any atom inside the right roots proves a connection.
		Set<Integer> rightIndexes = new LinkedHashSet<>();
		for (QueryModelNode rightAtom : rightAtoms) {
			rightIndexes.add(atoms.indexOf(rightAtom));
		}

		List<Integer> stack = new ArrayList<>();
		Set<Integer> visited = new LinkedHashSet<>();
		for (QueryModelNode leftAtom : leftAtoms) {
			int leftIndex = atoms.indexOf(leftAtom);
			// Every left atom is seeded at once, so the search covers all components that touch
			// the left side.
			if (visited.add(leftIndex)) {
				stack.add(leftIndex);
			}
		}

		while (!stack.isEmpty()) {
			int current = stack.remove(stack.size() - 1);
			if (rightIndexes.contains(current)) {
				return true;
			}
			for (int neighbor : adjacency.get(current)) {
				if (visited.add(neighbor)) {
					stack.add(neighbor);
				}
			}
		}

		return false;
	}

	/**
	 * Climbs through Join, NJoin and transparent wrappers to the highest node of the mandatory
	 * region. The boundary test comes first, so a wrapper that is also a boundary, such as one
	 * flagged as a variable-scope change, stops the climb.
	 */
	private QueryModelNode findMandatoryRegionRoot(QueryModelNode boundaryOwner) {
		QueryModelNode current = boundaryOwner;
		QueryModelNode parent = current.getParentNode();

		while (parent != null && !isMandatoryRegionBoundary(parent) && (isMandatoryJoinNode(parent) || isTransparentRegionWrapper(parent))) {
			current = parent;
			parent = current.getParentNode();
		}

		return current;
	}

	/**
	 * Flattens a region into atoms. Filter conditions, extension elements and non-subquery
	 * projection lists become atoms of their own, joins and wrappers are descended into, and any
	 * other tuple expression, whether a leaf or a boundary node, becomes one opaque atom.
	 */
	private void collectMandatoryRegionAtoms(QueryModelNode node, List<QueryModelNode> atoms) {
		if (node == null) {
			return;
		}

		if (node instanceof Filter) {
			atoms.add(((Filter) node).getCondition());
		}
		if (node instanceof Extension) {
			atoms.addAll(((Extension) node).getElements());
		}
		if (node instanceof Projection && !((Projection) node).isSubquery()) {
			atoms.add(((Projection) node).getProjectionElemList());
		}

		if (isMandatoryJoinNode(node) || isTransparentRegionWrapper(node)) {
			for (TupleExpr child : tupleChildren(node)) {
				collectMandatoryRegionAtoms(child, atoms);
			}
			return;
		}

		if (node instanceof TupleExpr) {
			atoms.add(node);
		}
	}

	private static boolean isMandatoryJoinNode(QueryModelNode node) {
		return isExact(node, Join.class) || isClass(node, NJOIN_CLASS);
	}

	/**
	 * Nodes that neither start a scope nor make operands optional, so the region carries on
	 * through them.
	 */
	private static boolean isTransparentRegionWrapper(QueryModelNode node) {
		return isExact(node, QueryRoot.class)
				|| isExact(node, Distinct.class)
				|| isExact(node, Reduced.class)
				|| isExact(node, Slice.class)
				|| isExact(node, Order.class)
				|| isExact(node, Filter.class)
				|| isExact(node, Extension.class)
				|| isExact(node, MultiProjection.class)
				|| (isExact(node, Projection.class) && !((Projection) node).isSubquery());
	}

	/**
	 * Anything unsupported, optional, alternative, remote, grouped or scope-changing ends a
	 * region; its contents are treated as a single atom.
	 */
	private static boolean isMandatoryRegionBoundary(QueryModelNode node) {
		return !isSupportedExactClass(node)
				|| isExact(node, LeftJoin.class)
				|| isExact(node, Union.class)
				|| isExact(node, Difference.class)
				|| isExact(node, Intersection.class)
				|| isClass(node, NUNION_CLASS)
				|| isExact(node, Service.class)
				|| isClass(node, FEDX_SERVICE_CLASS)
				|| isExact(node, Group.class)
				|| isClass(node, PASS_THROUGH_CLASS)
				|| isClass(node, SINGLE_SOURCE_CLASS)
				|| isClass(node, PRECOMPILED_CLASS)
				|| (node instanceof VariableScopeChange && ((VariableScopeChange) node).isVariableScopeChange())
				|| (isExact(node, Projection.class) && ((Projection) node).isSubquery());
	}

	/**
	 * Used only by contextConnects, so that filters and optional joins above a union still count
	 * for a region inside one branch.
	 */
	private static boolean isAlternativeRegionBoundary(QueryModelNode node) {
		return isExact(node, Union.class)
				|| isExact(node, Difference.class)
				|| isExact(node, Intersection.class)
				|| isClass(node, NUNION_CLASS);
	}

	/**
	 * Arguments of NJoin and NUnion come from reflection; for other nodes, non-tuple children such
	 * as conditions are dropped.
	 */
	private static List<TupleExpr> tupleChildren(QueryModelNode node) {
		if (isClass(node, NJOIN_CLASS) || isClass(node, NUNION_CLASS)) {
			return invokeList(node, "getArgs", TupleExpr.class);
		}

		List<TupleExpr> children = new ArrayList<>();
		for (QueryModelNode child : directChildren(node)) {
			if (child instanceof TupleExpr) {
				children.add((TupleExpr) child);
			}
		}
		return children;
	}

	private static boolean isContainedByAny(QueryModelNode atom, Collection<? extends QueryModelNode> roots) {
		for (QueryModelNode root : roots) {
			if (isContainedBy(atom, root)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks parent links upward; a node counts as contained by itself.
	 */
	private static boolean isContainedBy(QueryModelNode node, QueryModelNode root) {
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current == root) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new mutable set, leaving both inputs untouched and keeping the element order of
	 * left.
	 */
	private static Set<String> intersection(Set<String> left, Set<String> right) {
		Set<String> intersection = new LinkedHashSet<>(left);
		intersection.retainAll(right);
		return intersection;
	}

	/**
	 * Builds a new set rather than adding to first, because callers pass cached unmodifiable sets.
	 */
	private static Set<String> union(Set<String> first, Set<String> second) {
		Set<String> union = new LinkedHashSet<>(first);
		union.addAll(second);
		return union;
	}

	private static Set<String> union(Set<String> first, Set<String> second, Set<String> third) {
		Set<String> union = union(first, second);
		union.addAll(third);
		return union;
	}

	// Formats the boundary before the given 1-based argument position, e.g. "1|2" or "1-2|3".
	private static String formatBoundary(int boundaryIndex) {
		// Position 2 gives "1|2" rather than "1-1|2"; position 4 gives "1-3|4".
		if (boundaryIndex == 2) {
			return "1|2";
		}
		return "1-" + (boundaryIndex - 1) + "|" + boundaryIndex;
	}

	/**
	 * Used only by analyze to restart from the external bindings beneath these nodes.
	 */
	private static boolean isResetTupleNode(QueryModelNode node) {
		return isExact(node, QueryRoot.class)
				|| isClass(node, PASS_THROUGH_CLASS)
				|| isClass(node, SINGLE_SOURCE_CLASS)
				|| isClass(node, PRECOMPILED_CLASS);
	}

	/**
	 * Compares the exact runtime class name, so a subclass of a listed class counts as
	 * unsupported.
	 */
	private static boolean isSupportedExactClass(QueryModelNode node) {
		return SUPPORTED_NODE_CLASSES.contains(node.getClass().getName());
	}

	private static boolean isExact(QueryModelNode node, Class<?> type) {
		return node != null && node.getClass() == type;
	}

	/**
	 * Compares by name so that federation classes can be matched without referring to them as
	 * types.
	 */
	private static boolean isClass(QueryModelNode node, String className) {
		return node != null && node.getClass().getName().equals(className);
	}

	private static List<QueryModelNode> directChildren(QueryModelNode node) {
		List<QueryModelNode> children = new ArrayList<>();
		// The override does not visit further into each child, so only direct children are
		// collected.
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode child) {
				children.add(child);
			}
		});

		// The source expression is added so that its variables and support status count toward the
		// element.
		if (node instanceof ProjectionElem) {
			ExtensionElem sourceExpression = ((ProjectionElem) node).getSourceExpression();
			if (sourceExpression != null) {
				children.add(sourceExpression);
			}
		}

		return children;
	}

	private static void addBindingNames(Set<String> target, Object bindingsObject) {
		// Also covers the null that a failed reflective call returns.
		if (!(bindingsObject instanceof BindingSet)) {
			return;
		}

		for (Binding binding : (BindingSet) bindingsObject) {
			addIfPresent(target, binding.getName());
		}
	}

	/**
	 * Null and empty names are skipped, so they never create false correlations.
	 */
	private static void addIfPresent(Set<String> target, String variableName) {
		if (variableName != null && !variableName.isEmpty()) {
			target.add(variableName);
		}
	}

	/**
	 * Null and empty input both map to the shared empty set; otherwise insertion order is kept in
	 * an unmodifiable copy.
	 */
	private static Set<String> immutableCopy(Collection<String> values) {
		if (values == null || values.isEmpty()) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(new LinkedHashSet<>(values));
	}

	/**
	 * Returns an empty list if the call fails or yields no collection, and silently drops elements
	 * of other types.
	 */
	private static <T> List<T> invokeList(Object target, String methodName, Class<T> elementType) {
		Object value = invoke(target, methodName);
		if (!(value instanceof Collection<?>)) {
			return Collections.emptyList();
		}

		List<T> result = new ArrayList<>();
		for (Object element : (Collection<?>) value) {
			if (elementType.isInstance(element)) {
				result.add(elementType.cast(element));
			}
		}
		return result;
	}

	/**
	 * Same as invokeList for strings, de-duplicated into an ordered set.
	 */
	private static Set<String> invokeStringCollection(Object target, String methodName) {
		Object value = invoke(target, methodName);
		if (!(value instanceof Collection<?>)) {
			return Collections.emptySet();
		}

		Set<String> result = new LinkedHashSet<>();
		for (Object element : (Collection<?>) value) {
			if (element instanceof String) {
				result.add((String) element);
			}
		}
		return result;
	}

	// Reflective no-argument call; federation classes are not a compile-time dependency of this module.
	private static Object invoke(Object target, String methodName) {
		if (target == null) {
			return null;
		}

		try {
			// getMethod finds only public methods, inherited ones included; setAccessible lets a
			// public method on a non-public class be called.
			Method method = target.getClass().getMethod(methodName);
			method.setAccessible(true);
			return method.invoke(target);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			return null;
		}
	}

	/**
	 * Immutable per-node summary produced by inspect and shared through the cache.
	 */
	private static final class NodeInfo {

		/**
		 * Whether this node's own exact class is in the supported list.
		 */
		private final boolean supportedSelf;
		/**
		 * True only if this node and every descendant are supported.
		 */
		private final boolean supportedSubtree;
		/**
		 * Names the node may bind; empty for non-tuple nodes.
		 */
		private final Set<String> bindingNames;
		/**
		 * Names the node binds in every result; used to extend the guaranteed set for later join
		 * operands.
		 */
		private final Set<String> assuredBindingNames;
		/**
		 * Binding names plus every variable mentioned anywhere in the subtree; this set drives
		 * correlation and atom adjacency.
		 */
		private final Set<String> use;

		private NodeInfo(boolean supportedSelf, boolean supportedSubtree, Set<String> bindingNames,
				Set<String> assuredBindingNames, Set<String> use) {
			this.supportedSelf = supportedSelf;
			this.supportedSubtree = supportedSubtree;
			this.bindingNames = Objects.requireNonNull(bindingNames);
			this.assuredBindingNames = Objects.requireNonNull(assuredBindingNames);
			this.use = Objects.requireNonNull(use);
		}
	}
}
