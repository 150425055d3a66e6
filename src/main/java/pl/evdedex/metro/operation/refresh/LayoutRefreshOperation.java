/*
 * Refreshes a layout and, before the layout itself is updated, makes sure each card template
 * listed under its cardTemplates link is stored. Each template is fetched or created and then
 * persisted. Shell templates are refreshed on the background executor, and processDependencies
 * waits on a latch until they finish, then rethrows any recorded failure.
 */
package pl.evdedex.metro.operation.refresh;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LayoutDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.exceptions.OperationException;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public class LayoutRefreshOperation extends EntityRefreshOperation
{
  @Inject EntityFactory _entityFactory;
  @Inject BackgroundExecutor _executor;

  private final Layout _layout;
  /**
   * Set by refresh runnables on executor threads and read only after latch.await, which returns
   * after each runnable's countDown in finally; with several failures, the last write wins.
   */
  private Exception _exception;

  public LayoutRefreshOperation(Layout layout)
  {
    super(layout);
    _layout = layout;
  }

  @Override protected void processDependencies(EntityDescriptor newDesc) throws Throwable
  {
    final LayoutDescriptor desc = (LayoutDescriptor) newDesc;
    final LinkDescriptor link = desc.links.get("cardTemplates");

    if (link != null)
    {
      @SuppressWarnings("unchecked") List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) link.otherData
          .get("cardTemplates");
      // One count per descriptor: for example, three templates with one shell count down twice in
      // the loop and once when the shell's refresh ends. An empty list gives a latch of zero, so
      // await returns at once.
      final CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());

      for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors)
      {
        final CardTemplate template = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
        template.persist();

        if (template.isShell())
          _executor.execute(refreshCardTemplate(template, latch));
        else
          latch.countDown();
      }

      latch.await();
      if (_exception != null) throw _exception;
    }
  }

  private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch)
  {
    return new Runnable()
    {
      @Override public void run()
      {
        try
        {
          EntityRefreshOperation op = template.refresh();
          op.waitForCompletion();

          // Any end state other than COMPLETED is recorded as a failure.
          if (!op.getState().equals(OperationState.COMPLETED))
            _exception = new Exception("Failed to refresh CardTemplate");
        }
        catch (InterruptedException e)
        {
          _exception = new Exception("CardTemplate update was interrupted", e);
        }
        catch (OperationException e)
        {
          _exception = new Exception("CardTemplate update didn't start correctly", e);
        }
        finally
        {
          latch.countDown();
        }
      }
    };
  }

  @Override public String getThreadDescription()
  {
    return _layout.toString();
  }
}
