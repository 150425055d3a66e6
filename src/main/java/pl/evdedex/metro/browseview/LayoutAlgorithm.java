package pl.evdedex.metro.browseview;

import java.util.List;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Card;
import pl.evdedex.metro.model.CardMatrix;

/**
 * The LayoutAlgorithm class places cards into the browse view matrix.
 *
 * Island cards are put at their preset locations; all other cards are put into the first
 * slot they fit in, starting from the matrix's next paging index.
 */
public class LayoutAlgorithm
{
    // Given a list of island cards with preset locations and a list of cards to place
    // freely, fills the matrix.
    public static void apply(CardMatrix matrix, List<Card> cards, List<Card> islands)
    {
        // Start applying at the most logical previous position. That could be all the way
        // at 0,0
        CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

        // First, let's apply the non-adaptive islands cards.
        if(islands != null)
        {
            // Islands go in first, so free cards are placed around them. An island with no
            // location throws after earlier islands are already added.
            for (Card card : islands)
            {
                if(card.getLocation() == null)
                    throw new IllegalArgumentException("All island cards must have a preset location");

                matrix.add(card.getLocation().row, card.getLocation().column, card);
            }
        }

        if(cards != null && cards.size() > 0)
        {
            // This assumes the first card has a content element.
            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s", cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());

            // Place each card in the first slot it fits in
            for (Card card : cards)
            {
                // Shell templates are logged and skipped. They are never placed.
                if (card.getTemplate().isShell())
                {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + card.getTemplate().getName());
                    continue;
                }

                // Get the width. If it's -1 then it means use the full card width.
                int width = 0;

                if (card.getTemplate().getWidth() == -1)
                    width = matrix.getWidth();
                else
                    width = card.getTemplate().getWidth();

                if (width > matrix.getWidth())
                {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Template wider than the matrix: " + card.getTemplate().getName());
                    continue;
                }

                // Every card's search starts from the paging index, not from where the previous
                // card landed.
                int i = startPoint.row;
                int j = startPoint.column;
                boolean found = false;

                // The search ends only once canFit accepts a slot, so rows keep advancing until
                // one does.
                while (!found)
                {
                    for(; j < matrix.getWidth(); j++)
                    {
                        // If there isn't enough room on the right-hand side of the matrix for our
                        // card, immediately skip to the next row.
                        if (matrix.getWidth() - j < width)
                        {
                            // With matrix width 4 and card width 2, only columns 0 to 2 are tried.
                            break;
                        }

                        if (matrix.canFit(i, j, card))
                        {
                            matrix.add(i, j, card);
                            found = true;
                            break;
                        }
                    }

                    // This runs even after a successful placement, so the card's row is i-1.
                    j = 0;
                    i++;
                }

                // Only 1x1 cards update the paging index.
                if (width == 1
                        && card.getTemplate().getHeight() == 1)
                {
                    startPoint.row = i-1;
                    startPoint.column = j;
                }
            }

            // All cards have been applied; notify the matrix.
            matrix.notifyApplyDone();
        }
    }
}
