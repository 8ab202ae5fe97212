/*
 * Splits a query predicate into tokens and rewrites it for SQL. The tokenizer returns every
 * delimiter as its own token and keeps a one-token pushback. It toggles a quote flag on each
 * single quote, so words inside quotes pass through unchanged. translatePredicate replaces
 * attribute names with column names and keeps aggregate calls. It turns path expressions starting
 * with jdxObject into subselects whose joins come from a linked chain of JoinPathSegment nodes.
 */
package com.zaltavo.jdx;

import java.io.IOException;
import java.util.StringTokenizer;

public class Tokenizer {

    StringTokenizer tokens;

    /**
     * Holds one raw token read ahead while checking for an aggregate call; nextRawToken returns it
     * before reading further.
     */
    String pushedBack;

    boolean inQuote;

    public Tokenizer(String predicate) {
        // Delimiters are returned as tokens, so spaces, quotes and operators survive and are
        // copied back into the translated text.
        tokens = new StringTokenizer(predicate, "=<>()\t\n\r '%", true);
        pushedBack = null;
        inQuote = false;
    }

    private String nextRawToken() {
        String rawToken;

        if (pushedBack != null) {
            rawToken = pushedBack;
            pushedBack = null;
            return rawToken;
        }

        if (tokens.hasMoreTokens()) {
            return tokens.nextToken();
        }

        return null;
    }

    public Token nextToken() throws Exception {
        String rawToken;

        try {
            if ((rawToken = nextRawToken()) == null) {
                return null;
            }

            // Each delimiter arrives as a one-character token, and other tokens contain none of
            // these characters, so this test matches delimiters only.
            if ("=<>()\t\n\r '%".indexOf(rawToken, 0) != -1) {
                // Simple token

                if (rawToken.equals("'")) {
                    if (!inQuote) {
                        inQuote = true;

                    } else {
                        inQuote = false;
                    }
                }

                return new Token(14, rawToken);

            } else if (inQuote) {
                // string constant in the middle of the query
                return new Token(14, rawToken);
            }

            String normalized = rawToken;
            int keywordIndex = -1;

            for (int i = 0; i < Token.aggregateFunctions.length; i++) {
                if (normalized.equalsIgnoreCase(Token.aggregateFunctions[i])) {
                    keywordIndex = i;
                    break;
                }
            }

            // A function name, matched case-insensitively, followed directly by "(" must enclose
            // exactly one token before ")". For "SUM(price)" the argument is price, while "SUM(
            // price)" takes the space as the argument and then throws, because the next token is
            // not ")".
            if (keywordIndex >= 0) {
                String lookahead = nextRawToken();

                if (lookahead != null && lookahead.equals("(")) {
                    String argument = nextRawToken();

                    String terminator = nextRawToken();

                    if (!")".equals(terminator)) {
                        throw new Exception("Aggregate function argument not closed by ')'");
                    }

                    if (isPathExpression(argument)) {
                        return new Token(13, argument, keywordIndex);
                    } else {
                        return new Token(12, argument, keywordIndex);
                    }
                } else {
                    // Without "(" the lookahead is pushed back, and the name is returned as an
                    // ordinary word in the spelling held by Token.aggregateFunctions.
                    pushedBack = lookahead;
                    return new Token(8, Token.aggregateFunctions[keywordIndex]);
                }

            } else if (isPathExpression(rawToken)) {
                return new Token(11, rawToken);
            }

            return new Token(8, rawToken);

        } catch (IOException ioe) {
            throw new Exception("Caught an I/O exception." + ioe.getMessage());
        }
    }

    /**
     * True only for at least three dot-separated parts with jdxObject first, in any case:
     * "jdxObject.dept.name" qualifies, while "jdxObject.name" does not and is treated as a plain
     * word.
     */
    private static boolean isPathExpression(String rawToken) {
        StringTokenizer pathTokens = new StringTokenizer(rawToken, ".");
        if (pathTokens.countTokens() > 2 && pathTokens.nextToken().equalsIgnoreCase("jdxObject")) {
            return true;
        }

        return false;
    }

    public static final String translatePredicate(ClassInfo classInfo, String predicate)
            throws Exception {
        if (predicate == null) {
            return null;
        }

        String translated = "";

        Tokenizer tokenizer = new Tokenizer(predicate);

        Token token;

        while ((token = tokenizer.nextToken()) != null) {
            int tnum = token.typeNum();

            // An aggregate with a plain argument is written back as the function call; one whose
            // argument is a path becomes a subselect that applies the function to the path's final
            // column.
            if (tnum == 12) {
                translated += " " + Token.aggregateFunctions[(int) token.numValue()];

                translated += "(";

                translated += token.unparse();

                translated += ") ";

            } else if (tnum == 11) {
                translated += " (";

                translated += buildSelectForPath(classInfo, token.unparse(), null);

                translated += ") ";

            } else if (tnum == 13) {
                translated += " (";

                translated += buildSelectForPath(classInfo, token.unparse(),
                        Token.aggregateFunctions[(int) token.numValue()]);

                translated += ") ";

            } else if (tnum == 8) {
                // a simple attribute name
                String attribName = token.unparse();

                // A word that names no regular or implicit attribute, such as a keyword or
                // literal, is copied as is; a known attribute becomes its column name with a
                // leading space.
                AttribInfo attribInfo = classInfo.getRegularOrImplicitAttribInfo(attribName);

                if (attribInfo == null) {
                    translated += attribName;
                } else {
                    translated += " " + attribInfo.getColumnName();
                }

            } else if (tnum == 14 || tnum == 0) {
                translated += token.unparse();

            } else {
                // Other types of tokens are copied as they are

                translated += token.unparse();
            }
        }

        return translated;
    }

    /**
     * Walks the path one attribute at a time, adding one segment per part. Every part before the
     * last must be a ComplexAttribInfo with a target key, and the walk continues in the key's
     * class, or in its element class for a collection. For "jdxObject.dept.name" this selects the
     * name segment's column, lists only that second segment in FROM, and uses the dept segment's
     * join condition as WHERE.
     */
    private static String buildSelectForPath(ClassInfo classInfo, String path,
            String sqlAggrFuncName) throws Exception {
        ClassInfo currentClassInfo = classInfo;

        String currentClassName = currentClassInfo.getName();

        AttribInfo currentAttribInfo = null;

        boolean lastNode = false;

        JoinPathSegment startNode = null;

        JoinPathSegment lastAdded = null;

        JoinPathSegment previousNode = null;

        JoinPathSegment nextNode = null;

        StringTokenizer pathTokens = new StringTokenizer(path, ".");
        String firstToken = pathTokens.nextToken();

        if (!firstToken.equalsIgnoreCase("jdxObject")) {
            throw new Exception("First part of the path expression must be jdxObject");
        }

        while (!lastNode) {
            String attribName = pathTokens.nextToken();

            currentAttribInfo = currentClassInfo.getAnyAttribInfo(attribName);

            if (currentAttribInfo == null) {
                throw new Exception("Attribute " + attribName + " not found in the class "
                        + currentClassName);
            }

            if (pathTokens.hasMoreTokens()) {
                nextNode = new JoinPathSegment(2, currentClassInfo,
                        currentAttribInfo);

                ReferenceKeyInfo targetKeyInfo =
                        ((ComplexAttribInfo) currentAttribInfo).getTargetKey();

                if (targetKeyInfo == null) {
                    throw new Exception("Attribute " + currentClassName + "." + attribName
                            + " does not have a reference key defined");
                }

                currentClassInfo = targetKeyInfo.getClassInfo();

                if (currentClassInfo instanceof CollectionClassInfo) {
                    // Collection of objects - dive into the element class
                    currentClassInfo = ((CollectionClassInfo) currentClassInfo).getElementClassInfo();
                }

                currentClassName = currentClassInfo.getName();

            } else {
                lastNode = true;

                nextNode = new JoinPathSegment(3, currentClassInfo,
                        currentAttribInfo);
            }

            if (startNode == null) {
                // We are processing the startNode
                startNode = nextNode;
                startNode.alias = "jdxObject";
            }

            lastAdded = nextNode;

            if (previousNode != null) {
                previousNode.next = nextNode;
            }

            previousNode = nextNode;
        }

        String select = "";

        select += "SELECT ";

        if (sqlAggrFuncName != null) {
            select += sqlAggrFuncName + "(" + lastAdded.getTableColumnName() + ")";
        } else {
            select += lastAdded.getTableColumnName();
        }

        // List the joined tables to form the FROM clause
        select += " FROM " + buildFromClause(startNode.next);

        select += " WHERE ";

        JoinPathSegment node = startNode;

        // Every segment except the last contributes its join condition, joined with AND.
        while (node != lastAdded) {
            if (node != startNode) {
                select += " AND ";
            }

            select += node.getJoinCondition();

            node = node.next;
        }

        return select;
    }

    /**
     * Lists the alias or table name of each segment from pathSegment to the end of the chain,
     * separated by commas.
     */
    private static String buildFromClause(JoinPathSegment pathSegment) {
        String fromClause = "";

        JoinPathSegment node = pathSegment;
        int count = 0;

        while (node != null) {
            if (count > 0) {
                fromClause += ", ";
            }
            fromClause += node.getAliasOrTableName();

            node = node.next;
            count++;
        }

        return fromClause;
    }
}
