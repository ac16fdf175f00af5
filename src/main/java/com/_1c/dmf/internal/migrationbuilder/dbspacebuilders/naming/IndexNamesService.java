/*
 * Builds SQL index names for entities from the entity names, index names and data type kinds, and
 * returns each as a SqlIdentifier. The key and hash index methods ask CompatibilityMode whether
 * VERSION_8_3_10 compatibility holds: if so they build a name from an underscore, the entity names
 * and a fixed suffix; otherwise they take the table name from the injected ITableNamesService and
 * put the locality suffix last. Long entity names are shortened by nameDigest before they are used
 * in a name.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.List;

public class IndexNamesService implements IIndexNamesService
{

    @Inject
    private ITableNamesService tableNamesService;

    @Override
    public SqlIdentifier internalKeyIndex(Entity entity, CompatibilityMode compatibilityMode)
    {
        Preconditions.checkNotNull(entity, "entity must not be null");

        // In the older form each part is digested on its own; "_IntKeyInd" is ten characters with
        // no trailing digits, so nameDigest leaves it as it is.
        return compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10)
                ? SqlIdentifier.name(UNDERSCORE + nameDigest(entity.getParent().getName()) + UNDERSCORE + nameDigest(entity.getName())
                        + nameDigest(INTERNAL_KEY_INDEX_NAME))
                : index8311(entity, INTERNAL_KEY_INDEX_NAME_8_3_11);
    }

    @Override
    public SqlIdentifier hashIndex(Entity entity, CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10)
                ? SqlIdentifier.name(UNDERSCORE + entity.getName() + PRIMARY_KEY_HASH_SUFFIX)
                : index8311(entity, PRIMARY_KEY_HASH_SUFFIX_8_3_11);
    }

    @Override
    public SqlIdentifier hashRefIndex(Entity entity, CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10)
                ? SqlIdentifier.name(UNDERSCORE + entity.getName() + PRIMARY_KEY_SUFFIX)
                : index8311(entity, PRIMARY_KEY_SUFFIX_8_3_11);
    }

    @Override
    public SqlIdentifier index(Index index, List<DataTypeKind> types)
    {
        Preconditions.checkNotNull(index, "index must not be null");
        Preconditions.checkNotNull(types, "types must not be null");

        // Example: parent "Doc", entity "Lines", index "Ind1" and types [REF, STRING] give
        // "_Doc_Lines_Ind1_RS".
        StringBuilder sb = new StringBuilder(UNDERSCORE);
        if (index.getEntity().hasParent())
        {
            sb.append(nameDigest(index.getEntity().getParent().getName()));
            sb.append(UNDERSCORE);
        }
        sb.append(nameDigest(index.getEntity().getName()));
        sb.append(UNDERSCORE);
        sb.append(index.getName());
        // With no types, no trailing underscore is added, so the name ends with the index name.
        if (!types.isEmpty())
        {
            sb.append(UNDERSCORE);
            for (DataTypeKind typeKind : types)
            {
                sb.append(suffix(typeKind));
            }
        }
        return SqlIdentifier.name(sb.toString());
    }

    @Override
    public SqlIdentifier index(Entity entity, int indexNumber)
    {
        // Callers pass a zero-based number and the name carries it one-based, so 0 yields a table
        // name plus "_1".
        return index8311(entity, Integer.toString(indexNumber + 1));
    }

    private SqlIdentifier index8311(Entity entity, String suffix)
    {
        // The locality suffix is split off the table name so that it stays at the very end, after
        // the index suffix.
        return SqlIdentifier.name(tableNamesService.tableWithoutLocalitySuffix(entity) + UNDERSCORE + suffix
                + tableNamesService.localitySuffix(entity));
    }

    /**
     * Shortens the given name to at most {@value #NAME_DIGEST_SIZE} characters: the trailing digits
     * (up to {@value #NAME_DIGEST_SIZE} of them) are kept, and the remaining room is filled with the
     * leading characters of the name.
     * 
     * @param name
     *            Input name
     * @return the shortened name
     */
    private static String nameDigest(String name)
    {
        // Example: "DocumentJournal45" keeps its trailing "45", which leaves 10 characters of
        // room. Ten leading characters fill it, giving "DocumentJo45". A short name like
        // "Catalog123" keeps "123" and all 7 leading characters, so it comes back whole.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAME_DIGEST_SIZE; i++)
        {
            char c = name.charAt(name.length() - (i + 1));
            if (!Character.isDigit(c))
            {
                break;
            }
            // Digits are read from the end, so each one is inserted at the front to keep their
            // original order.
            sb.insert(0, c);
        }

        if (NAME_DIGEST_SIZE - sb.length() > 0)
        {
            sb.insert(0,
                    name.substring(0, Math.min(NAME_DIGEST_SIZE - sb.length(), name.length() - sb.length())));
        }

        return sb.toString();
    }

    private String suffix(DataTypeKind type)
    {
        // Each type kind maps to one letter, so the letters in a name line up with the order of
        // the types list. A kind not handled here throws instead of getting a letter.
        switch (type)
        {
        case BINARY:
            return "B";
        case BOOLEAN:
            return "L";
        case DATETIME:
            return "T";
        case NUMERIC:
            return "N";
        case REF:
            return "R";
        case ROWVERSION:
            return "V";
        case STRING:
            return "S";
        case UNDEFINED:
            return "E";
        default:
            throw new UnexpectedEnumValueException(type);
        }
    }

    public static final int NAME_DIGEST_SIZE = 12;

    private static final String UNDERSCORE = "_";
    private static final String INTERNAL_KEY_INDEX_NAME = "_IntKeyInd";
    private static final String INTERNAL_KEY_INDEX_NAME_8_3_11 = "SK";
    private static final String PRIMARY_KEY_HASH_SUFFIX = "HPK";
    private static final String PRIMARY_KEY_HASH_SUFFIX_8_3_11 = "S_HPK";
    private static final String PRIMARY_KEY_SUFFIX = "PK";
    private static final String PRIMARY_KEY_SUFFIX_8_3_11 = "S_PK";
}
