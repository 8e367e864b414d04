/*
 * Keeps dom4j nodes for a PROPPATCH response behind the List interface, and every method simply
 * calls the same method on the props field. A new instance made without arguments owns a fresh
 * ArrayList. One built from a list shares that caller's list object, so mutations through either
 * reference are visible in the other. of() produces a fixed-size view from Arrays.asList, on which
 * add, remove and addFluently throw UnsupportedOperationException. Equality and hashing are those
 * of the backing list.
 */
package io.jmix.webdavrest.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.dom4j.Node;

/**
 * XML structure storage class for response to PROPPATCH requests
 */
public class PropPatchPropertiesList implements List<Node> {

    /*Container for document properties*/
    protected List<Node> props;

    /**
     * Starts with an empty ArrayList, so appends through add or addFluently are allowed.
     */
    public PropPatchPropertiesList() {
        this.props = new ArrayList<>();
    }

    /**
     * The reference is stored directly; passing null defers the failure to the first forwarded
     * call, which throws NullPointerException.
     */
    public PropPatchPropertiesList(List<Node> props) {
        this.props = props;
    }

    /**
     * Wraps the varargs array: of(x) has size 1, set(0, y) replaces x in that array, and add or
     * remove throw UnsupportedOperationException.
     */
    public static PropPatchPropertiesList of(Node... nodes) {
        return new PropPatchPropertiesList(Arrays.asList(nodes));
    }

    /**
     * Chaining helper that returns the same instance; two calls on an empty list leave size 2, but
     * on an of() list the first call throws.
     */
    public PropPatchPropertiesList addFluently(Node node) {
        props.add(node);
        return this;
    }

    @Override
    public int size() {
        return props.size();
    }

    @Override
    public boolean isEmpty() {
        return props.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return props.contains(o);
    }

    @Override
    public Iterator<Node> iterator() {
        return props.iterator();
    }

    @Override
    public Object[] toArray() {
        return props.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return props.toArray(a);
    }

    @Override
    public boolean add(Node node) {
        return props.add(node);
    }

    @Override
    public boolean remove(Object o) {
        return props.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return props.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Node> c) {
        return props.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Node> c) {
        return props.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return props.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return props.retainAll(c);
    }

    @Override
    public void replaceAll(UnaryOperator<Node> operator) {
        props.replaceAll(operator);
    }

    @Override
    public void sort(Comparator<? super Node> c) {
        props.sort(c);
    }

    @Override
    public void clear() {
        props.clear();
    }

    @Override
    public boolean equals(Object o) {
        // The backing list is compared to the argument, so this equals any List with matching
        // nodes in matching order.
        return props.equals(o);
    }

    @Override
    public int hashCode() {
        // Delegated hash stays consistent with the delegated equality above.
        return props.hashCode();
    }

    @Override
    public Node get(int index) {
        return props.get(index);
    }

    @Override
    public Node set(int index, Node element) {
        return props.set(index, element);
    }

    @Override
    public void add(int index, Node element) {
        props.add(index, element);
    }

    @Override
    public Node remove(int index) {
        return props.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return props.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return props.lastIndexOf(o);
    }

    @Override
    public ListIterator<Node> listIterator() {
        return props.listIterator();
    }

    @Override
    public ListIterator<Node> listIterator(int index) {
        return props.listIterator(index);
    }

    @Override
    public List<Node> subList(int fromIndex, int toIndex) {
        // The range is a view over props, not a PropPatchPropertiesList; edits through it change
        // this list.
        return props.subList(fromIndex, toIndex);
    }

    @Override
    public Spliterator<Node> spliterator() {
        return props.spliterator();
    }

    @Override
    public boolean removeIf(Predicate<? super Node> filter) {
        return props.removeIf(filter);
    }

    @Override
    public Stream<Node> stream() {
        return props.stream();
    }

    @Override
    public Stream<Node> parallelStream() {
        return props.parallelStream();
    }

    @Override
    public void forEach(Consumer<? super Node> action) {
        props.forEach(action);
    }
}
