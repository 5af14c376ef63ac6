/*
 * Pairs a library member with its local manager and a findings flag that is fixed at construction,
 * and passes name, label and URI through from the member. Equality uses only manager and member,
 * so two refs that differ only in findings are equal.
 */
package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

@Builder
@RequiredArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class LocalLibraryMemberRef implements ILibraryMemberRef {

    @NonNull @Getter @EqualsAndHashCode.Include
    private final LocalDataTableManager manager;

    @NonNull @Getter @EqualsAndHashCode.Include
    private final ILibraryMember member;

    /**
     * This field is not marked NonNull, so a builder that never sets it leaves it false.
     */
    @Getter
    private final boolean findings;

    public @Nullable MetaTable getMetaData() {
        return null;
    }

    @Override
    public String getName() {
        return member.getName();
    }

    public @Nullable String getLabel() {
        return member.getLabel();
    }

    /**
     * A null member URI gives null here instead of failing on toString.
     */
    public @Nullable String getUri() {
        URI uri = member.getUri();
        return uri != null ? uri.toString() : null;
    }

    public boolean containsFindings() {
        return findings;
    }

    @Override
    public String toString() {
        return "LocalLibraryMemberRef(member=" + getMember() + ")";
    }




}
